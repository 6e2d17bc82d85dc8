/*
 * Builds the rows for one network's detail screen from a debugger snapshot by filling two hooks of
 * the list activity it extends: the screen title and the row list. Each snapshot is searched for
 * the network whose debuggerKey() equals the key read from the launching intent. If no network
 * matches, the screen shows one centered message. Otherwise the rows form three groups:
 * integration facts, status checks built by statusRows, and supported formats. Each check carries
 * its verdict as an Ok, Warning or Error status, or none.
 */
package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.label
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/**
 * Detail screen for a single network: its integration details, initialization state and status.
 *
 * The network is identified by the key passed in [EXTRA_NETWORK_KEY] and re-resolved from the
 * current snapshot.
 */
internal class DebuggerNetworkDetailActivity : DebuggerListActivity() {

    /**
     * Read from the intent on every access. If the extra is absent, the value is null and every
     * lookup compares keys against null.
     */
    private val networkKey: String? get() = intent.getStringExtra(EXTRA_NETWORK_KEY)

    /**
     * Falls back to "Network" when the snapshot is null or no network matches the key.
     */
    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.networks?.firstOrNull { it.network.debuggerKey() == networkKey }
            ?.network?.networkName ?: "Network"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        // The network may no longer be present in the current snapshot.
        val row = snapshot.networks.firstOrNull { it.network.debuggerKey() == networkKey }
            ?: return listOf(
                DebuggerRow.Centered("This network is no longer part of this session."),
            )

        val rows = mutableListOf<DebuggerRow>()

        rows += section("INTEGRATION")
        // Null metadata passes null values to the four version rows below. statusRows also reads
        // null metadata as a missing adapter unless the network is a built-in renderer.
        val metadata = row.metadata
        rows += detail("Network SDK Version", metadata?.networkSdkVersion)
        rows += detail("Adapter Version", metadata?.adapterVersion)
        rows += detail("Minimum CloudX SDK", metadata?.minimumSdkVersion)
        rows += detail("Adapter API Version", metadata?.adapterApiVersion?.toString())
        rows += detail("Configured", row.configured.yesNo())

        // NotStarted maps to null, so the initialization row carries no verdict. The other three
        // states map to Ok, Warning and Error.
        val status = when (row.initStatus) {
            AdapterInitStatus.Ready -> DebuggerRow.Status.Ok
            AdapterInitStatus.Initializing -> DebuggerRow.Status.Warning
            AdapterInitStatus.Failed -> DebuggerRow.Status.Error
            AdapterInitStatus.NotStarted -> null
        }
        rows += detail("Initialization Status", row.initStatus.label(), status)

        rows += section("STATUS")
        rows += statusRows(row)

        // The whole section is left out when there are no formats. Formats are ordered by name, so
        // their order does not depend on the order in the snapshot.
        if (row.formats.isNotEmpty()) {
            rows += section("SUPPORTED FORMATS")
            row.formats.sortedBy { it.name }.forEach {
                rows += detail(it.label(), status = DebuggerRow.Status.Ok)
            }
        }

        return rows
    }

    /**
     * Status rows for the network: adapter presence, compatibility verdict and bucket details.
     */
    private fun statusRows(row: DebuggerSnapshot.NetworkRow): List<DebuggerRow> = buildList {
        // Read once here and reused in the Incomplete branch below.
        val compatibility = row.compatibility

        // A network without metadata still counts as found when it is a built-in renderer. Only a
        // non-built-in network with no metadata is reported as an error.
        when {
            row.metadata == null && !row.isBuiltInRenderer ->
                add(detail("Adapter Missing", status = DebuggerRow.Status.Error))
            else -> add(detail("Adapter Found", status = DebuggerRow.Status.Ok))
        }

        // A null verdict adds no compatibility row. Each non-null verdict adds exactly one row,
        // and every verdict except Compatible is an error.
        compatibility?.let { verdict ->
            when (verdict) {
                AdapterCompatibility.Compatible ->
                    add(detail("Compatible with this SDK", status = DebuggerRow.Status.Ok))

                AdapterCompatibility.NoMetadataProvider ->
                    add(
                        detail(
                            "No MetadataProvider (adapter too old)",
                            status = DebuggerRow.Status.Error,
                        ),
                    )

                is AdapterCompatibility.AdapterApiVersionMismatch ->
                    add(
                        detail(
                            "Adapter API ${verdict.adapterApiVersion} does not match " +
                                "SDK ${verdict.sdkAdapterApiVersion}",
                            status = DebuggerRow.Status.Error,
                        ),
                    )

                is AdapterCompatibility.MinimumSdkNotMet ->
                    add(
                        detail(
                            "Requires CloudX SDK >= ${verdict.requiredSdkVersion} " +
                                "(current ${verdict.currentSdkVersion})",
                            status = DebuggerRow.Status.Error,
                        ),
                    )
            }
        }

        // The bucket adds at most one more row. Complete adds nothing beyond the rows above.
        when (row.bucket) {
            DebuggerSnapshot.Bucket.Missing ->
                add(
                    detail(
                        "Configured on server but no adapter in the app",
                        status = DebuggerRow.Status.Error,
                    ),
                )

            DebuggerSnapshot.Bucket.NotConfigured ->
                add(
                    row.sharedAdapterWith.let { shared ->
                        if (shared != null) {
                            // Status follows the shared adapter's initialization state.
                            detail(
                                "Served by the same adapter as ${shared.networkName}",
                                status = when (row.initStatus) {
                                    // Ready earns Ok only when this network has at least one
                                    // format. With an empty format list the same Ready state gives
                                    // Warning, and Failed gives Warning as well.
                                    AdapterInitStatus.Ready ->
                                        if (row.formats.isNotEmpty()) {
                                            DebuggerRow.Status.Ok
                                        } else {
                                            DebuggerRow.Status.Warning
                                        }

                                    AdapterInitStatus.Failed -> DebuggerRow.Status.Warning
                                    AdapterInitStatus.Initializing, AdapterInitStatus.NotStarted ->
                                        null
                                },
                            )
                        } else {
                            detail(
                                "Adapter in the app but not in the server config",
                                status = DebuggerRow.Status.Warning,
                            )
                        }
                    },
                )

            DebuggerSnapshot.Bucket.Incomplete -> {
                // Only for compatible adapters; an incompatible one is already explained by the
                // compatibility row above.
                if (compatibility?.isCompatible == true) {
                    // A null reason is reported the same way as InitializerMissing.
                    val reason = when (row.incompleteReason) {
                        DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed ->
                            "Initialization failed"

                        DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats ->
                            "Initializer loaded but no ad format factory was found"

                        DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing,
                        null ->
                            "Initializer class not found"
                    }
                    add(detail(reason, status = DebuggerRow.Status.Error))
                }
            }

            DebuggerSnapshot.Bucket.Complete -> Unit
        }
    }

    companion object {
        /**
         * Callers must put the network's debuggerKey() value under this name. Any other value
         * gives the fallback title and the "no longer part of this session" message.
         */
        const val EXTRA_NETWORK_KEY = "io.cloudx.sdk.debugger.NETWORK_KEY"
    }
}

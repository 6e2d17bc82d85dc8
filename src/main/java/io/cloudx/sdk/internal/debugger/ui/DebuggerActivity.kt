/*
 * Shows the root debugger screen: rows(snapshot) turns a DebuggerSnapshot into a flat list of
 * section headers and detail rows covering app info, CloudX, privacy, ads and one group per
 * network bucket. Taps on ad units and networks open other debugger list activities through
 * open(), which can pass a network key as an intent extra. The privacy and test-mode rows come
 * from the top-level builders below, which take the snapshot plus a callback, so the activity
 * decides what a tap does: show an alert or request test mode. The Share menu item reads a fresh
 * snapshot and sends it as a plain-text report.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.debugger.DebuggerReportFormatter
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.consentSignals
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.versionLabel
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
internal class DebuggerActivity : DebuggerListActivity() {

    override val showsUpButton = false

    override fun screenTitle(snapshot: DebuggerSnapshot?) = "CloudX Mediation Debugger"

    // Share lives in the action bar, not as a list row.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item id must match the MENU_SHARE check in onOptionsItemSelected; returning true is
        // what lets Android show the menu.
        menu.add(0, MENU_SHARE, 0, "Share")
            .setIcon(android.R.drawable.ic_menu_share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_SHARE) return super.onOptionsItemSelected(item)
        share()
        return true
    }

    private fun share() {
        // MediationDebugger.snapshot runs inside lifecycleScope, so an unfinished share is
        // cancelled when the activity is destroyed; a null snapshot shares nothing and only logs.
        lifecycleScope.launch {
            val snapshot = MediationDebugger.snapshot(this@DebuggerActivity)
            if (snapshot == null) {
                logger.i("Share ignored: no session to report")
                return@launch
            }
            // The report is stamped with the time Share is tapped, not the time the list was
            // built.
            val text = DebuggerReportFormatter.format(snapshot, System.currentTimeMillis())
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "CloudX Mediation Debugger report")
                .putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, "Share report"))
        }
    }

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        add(section("APP INFO"))
        val app = snapshot.appInfo
        // A blank package name becomes null, so the row gets the same value as a missing appInfo.
        add(detail("Package Name", app?.packageName?.ifBlank { null }))
        add(detail("App Version", app?.versionLabel()))
        add(detail("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})"))
        add(detail("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}"))
        add(detail("Account", "${snapshot.accountName} (${snapshot.accountId})"))

        add(section("CLOUDX"))
        add(detail("SDK Version", snapshot.sdkVersion))
        add(detail("Plugin Version", snapshot.pluginVersion ?: "None"))
        // This row is always "Initialized" with Ok status; nothing in the snapshot is checked for
        // it.
        add(detail("Initialization Status", "Initialized", DebuggerRow.Status.Ok))
        add(detail("Verbose Logging On", snapshot.verboseLogging.yesNo()))

        add(section("PRIVACY"))
        // The alert callback is only wired to the CMP row when the snapshot has no consent data,
        // as buildCmpRow decides.
        addAll(buildPrivacyRows(snapshot) { showMissingConsentDataAlert() })

        add(section("ADS"))
        add(detail("View Ad Units (${snapshot.adUnits.size})", null,
            onClick = { open(DebuggerAdUnitsActivity::class.java) }))
        // The request suspends, so it is launched in lifecycleScope; buildTestModeRow attaches
        // this lambda only while the row is tappable.
        add(buildTestModeRow(snapshot) {
            lifecycleScope.launch { MediationDebugger.requestTestMode(this@DebuggerActivity) }
        })

        // Buckets are listed in this fixed order; addBucket leaves out the header of any bucket
        // with no networks.
        addBucket("INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Incomplete))
        addBucket("COMPLETED SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Complete))
        addBucket("MISSING SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Missing))
        addBucket("NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.NotConfigured))
    }

    private fun showMissingConsentDataAlert() {
        AlertDialog.Builder(this)
            .setTitle("Consent Data Not Found")
            .setMessage(MISSING_CONSENT_DATA_MESSAGE)
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    private fun MutableList<DebuggerRow>.addBucket(
        title: String,
        networks: List<DebuggerSnapshot.NetworkRow>,
    ) {
        if (networks.isEmpty()) return
        add(section(title))
        networks.forEach { add(networkRow(it)) }
    }

    private fun networkRow(row: DebuggerSnapshot.NetworkRow): DebuggerRow.Detail {
        val (subtitle, tone) = summary(row)
        return DebuggerRow.Detail(
            title = row.network.networkName,
            subtitle = subtitle,
            subtitleTone = tone,
            status = when (row.bucket) {
                DebuggerSnapshot.Bucket.Complete -> DebuggerRow.Status.Ok
                DebuggerSnapshot.Bucket.Incomplete -> DebuggerRow.Status.Error
                DebuggerSnapshot.Bucket.Missing -> DebuggerRow.Status.Error
                DebuggerSnapshot.Bucket.NotConfigured -> DebuggerRow.Status.Warning
            },
            onClick = { open(DebuggerNetworkDetailActivity::class.java, row.network.debuggerKey()) },
        )
    }

    /** Multi-line network-row summary: versions plus a per-row status reason, with a tone. */
    private fun summary(row: DebuggerSnapshot.NetworkRow): Pair<String, DebuggerRow.Tone> {
        // Built-in renderers are checked first, so their metadata and compatibility never reach
        // the text; only InitFailed changes their summary.
        if (row.isBuiltInRenderer) {
            return if (row.incompleteReason == DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed) {
                "Built-in renderer\nInitialization failed" to DebuggerRow.Tone.Error
            } else {
                "Built-in renderer" to DebuggerRow.Tone.Neutral
            }
        }
        // With no adapter metadata the row reads "Adapter Missing" whatever its bucket.
        val metadata = row.metadata ?: return "Adapter Missing" to DebuggerRow.Tone.Error
        val versions = "SDK ${metadata.networkSdkVersion}\nAdapter ${metadata.adapterVersion}"

        // Compatibility problems win over bucket reasons; for example a MinimumSdkNotMet needing
        // 2.0 gives "SDK a\nAdapter b\nRequires CloudX SDK >= 2.0" in error tone. Only null or
        // Compatible fall through.
        when (val compatibility = row.compatibility) {
            AdapterCompatibility.NoMetadataProvider ->
                return "$versions\nIncompatible adapter (no metadata)" to DebuggerRow.Tone.Error
            is AdapterCompatibility.AdapterApiVersionMismatch ->
                return "$versions\nAdapter API ${compatibility.adapterApiVersion} != SDK ${compatibility.sdkAdapterApiVersion}" to DebuggerRow.Tone.Error
            is AdapterCompatibility.MinimumSdkNotMet ->
                return "$versions\nRequires CloudX SDK >= ${compatibility.requiredSdkVersion}" to DebuggerRow.Tone.Error
            null, AdapterCompatibility.Compatible -> Unit
        }

        return when (row.bucket) {
            DebuggerSnapshot.Bucket.Incomplete -> {
                val why = when (row.incompleteReason) {
                    DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                    DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats -> "No ad formats available"
                    DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing -> "Initializer not found"
                    // A missing reason reads the same as InitializerMissing.
                    null -> "Initializer not found"
                }
                "$versions\n$why" to DebuggerRow.Tone.Error
            }
            DebuggerSnapshot.Bucket.NotConfigured -> {
                // A network that shares an adapter with another names that network; any other
                // non-configured network is reported as absent from the server config.
                val why = row.sharedAdapterWith?.let { "Same adapter as ${it.networkName}" } ?: "Not in server config"
                "$versions\n$why" to DebuggerRow.Tone.Neutral
            }
            else -> versions to DebuggerRow.Tone.Neutral
        }
    }

    private fun open(activity: Class<out DebuggerListActivity>, networkKey: String? = null) {
        val intent = Intent(this, activity)
        // The key comes from debuggerKey() of the tapped network; ad-unit navigation passes none.
        if (networkKey != null) intent.putExtra("io.cloudx.sdk.debugger.NETWORK_KEY", networkKey)
        startActivity(intent)
    }

    private companion object {
        const val MENU_SHARE = 1
        /**
         * Shown by showMissingConsentDataAlert; it names both IAB preference keys whose absence
         * leaves the CMP row without data.
         */
        const val MISSING_CONSENT_DATA_MESSAGE =
            "No IAB consent data was found on this device: neither the IABTCF_TCString (TCF) " +
            "nor the IABGPP_HDR_GppString (GPP) preference is set. If a consent management " +
            "platform is integrated, run the app in a region it covers and complete its consent " +
            "flow, then reopen this screen.\n\nApps that use Google AdMob or Google Ad Manager " +
            "must use a Google-certified CMP:\n" +
            "https://support.google.com/admob/answer/13554116"
    }
}

/**
 * Builds two or three rows: the CMP row and "Do Not Sell" always, and "Has User Consent" only when
 * there is no TCF consent.
 */
internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): List<DebuggerRow.Detail> = buildList {
    add(buildCmpRow(snapshot = snapshot, onMissingConsentData = onMissingConsentData))
    if (!snapshot.hasTcfConsent) {
        // Consent is emphasized when false, and "Do Not Sell" below when true; a null value reads
        // "No value set" and is never emphasized, because null never equals a Boolean.
        add(complianceRow(title = "Has User Consent", value = snapshot.manualHasUserConsent, emphasisWhen = false))
    }
    add(complianceRow(title = "\"Do Not Sell\"", value = snapshot.manualDoNotSell, emphasisWhen = true))
}

/** A compliance fact, emphasized when its value equals [emphasisWhen]. */
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean): DebuggerRow.Detail =
    DebuggerRow.Detail(
        title = title,
        value = value?.toString() ?: "No value set",
        valueEmphasis = value == emphasisWhen,
    )

/**
 * With consent data the row shows cmpName, or "Unknown" when that is null, and has no status or
 * tap. Without data it shows "None" with a Warning and runs onMissingConsentData on tap. The
 * signals subtitle is set in both cases.
 */
internal fun buildCmpRow(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): DebuggerRow.Detail {
    val hasData = snapshot.hasConsentData
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = if (hasData) snapshot.cmpName ?: "Unknown" else "None",
        subtitle = consentSignals(snapshot),
        status = if (hasData) null else DebuggerRow.Status.Warning,
        onClick = if (hasData) null else onMissingConsentData,
    )
}

internal fun buildTestModeRow(snapshot: DebuggerSnapshot, onRequest: () -> Unit): DebuggerRow.Detail {
    val effective = snapshot.testModeEnabled
    val forced = snapshot.forceTestMode
    // Only tappable while test mode is off and no change has been requested yet.
    val tappable = forced == null && !effective
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = if (forced != null && forced != effective) "$forced (requested)" else effective.toString(),
        subtitle = when {
            forced != null -> "Restart the app to apply"
            tappable -> "Tap to enable, then restart the app"
            else -> null
        },
        onClick = onRequest.takeIf { tappable },
    )
}

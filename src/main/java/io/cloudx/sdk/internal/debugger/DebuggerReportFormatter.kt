/*
 * Renders a DebuggerSnapshot as a plain-text report: a header with a UTC timestamp, then fixed
 * sections for app info, SDK settings, privacy, network integrations grouped by bucket, and ad
 * units. format drives the output through StringBuilder extensions: section starts a titled block,
 * line writes an indented "title: value" pair, and bucket lists the networks of one bucket, asking
 * reason for an explanation line. The privacy and test-mode rows come from the UI row builders,
 * given a no-op copy callback. Nothing is kept between calls, and each call builds a new string.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.debugger.ui.buildPrivacyRows
import io.cloudx.sdk.internal.debugger.ui.buildTestModeRow
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Plain-text report of a [DebuggerSnapshot].
 * Timestamps render in UTC from the given [generatedAtMillis].
 */
internal object DebuggerReportFormatter {

    fun format(snapshot: DebuggerSnapshot, generatedAtMillis: Long): String = buildString {
        val neverCopy = {}  // No-op callback; formatting only reads the rows.
        appendLine("CloudX Mediation Debugger report")
        appendLine("Generated: ${utc(generatedAtMillis)}")

        section("APP INFO")
        // A blank package name becomes null, so it prints the same placeholder as a missing
        // appInfo.
        line("Package Name", snapshot.appInfo?.packageName?.ifBlank { null })
        line("App Version", snapshot.appInfo?.versionLabel())
        line("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})")
        line("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}")
        line("Account", "${snapshot.accountName} (${snapshot.accountId})")

        section("CLOUDX")
        line("SDK Version", snapshot.sdkVersion)
        line("Plugin Version", snapshot.pluginVersion ?: "None")
        line("Initialization Status", "Initialized")
        val testMode = buildTestModeRow(snapshot, neverCopy)
        line(testMode.title, testMode.value)
        line("Verbose Logging On", snapshot.verboseLogging.toString())

        section("PRIVACY")
        buildPrivacyRows(snapshot, neverCopy).forEach { row ->
            line(row.title, row.value)
            row.subtitle?.let { appendLine("    $it") }
        }

        // The buckets print in this fixed order, and bucket skips any that are empty, so a report
        // can have no integration sections at all.
        bucket("INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Incomplete))
        bucket("COMPLETED SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Complete))
        bucket("MISSING SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.Missing))
        bucket("NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(DebuggerSnapshot.Bucket.NotConfigured))

        section("AD UNITS (${snapshot.adUnits.size})")
        // With no ad units, the header reads "AD UNITS (0)" followed by "None". Otherwise units
        // are sorted by name.
        if (snapshot.adUnits.isEmpty()) appendLine("  None")
        snapshot.adUnits.sortedBy { it.name }.forEach { u ->
            appendLine("  ${u.name} (${u.id}): ${u.formatLabel()}")
        }
    }

    private fun StringBuilder.section(title: String) {
        // The leading blank line separates each section from whatever was written before it.
        appendLine(); appendLine(title)
    }

    private fun StringBuilder.line(title: String, value: String?) {
        appendLine("  $title: ${value ?: UNKNOWN}")
    }

    private fun StringBuilder.bucket(title: String, networks: List<DebuggerSnapshot.NetworkRow>) {
        if (networks.isEmpty()) return
        section(title)
        networks.forEach { row ->
            appendLine("  ${row.network.networkName}")
            // Titles passed to line carry two extra spaces, so these fields sit at a four-space
            // indent under the network name. Built-in renderers print one marker line in place of
            // the two version lines.
            if (row.isBuiltInRenderer) {
                appendLine("    Built-in renderer")
            } else {
                line("  Network SDK Version", row.metadata?.networkSdkVersion)
                line("  Adapter Version", row.metadata?.adapterVersion)
            }
            line("  Initialization Status", row.initStatus.label())
            line("  Configured", row.configured.toString())
            reason(row)?.let { appendLine("    $it") }
            if (row.formats.isNotEmpty()) {
                // Formats are sorted by name, so the order does not depend on how the snapshot
                // listed them.
                line("  Supported Formats", row.formats.sortedBy { it.name }.joinToString(", ") { it.label() })
            }
        }
    }

    /**
     * A compatibility problem takes precedence over any bucket-based explanation. A Complete row
     * that is compatible (or has no compatibility value) gets null, so no reason line is printed.
     */
    private fun reason(row: DebuggerSnapshot.NetworkRow): String? = when (val c = row.compatibility) {
        AdapterCompatibility.NoMetadataProvider -> "No MetadataProvider (adapter too old)"
        is AdapterCompatibility.AdapterApiVersionMismatch ->
            "Adapter API ${c.adapterApiVersion} does not match SDK ${c.sdkAdapterApiVersion}"
        is AdapterCompatibility.MinimumSdkNotMet ->
            "Requires CloudX SDK >= ${c.requiredSdkVersion} (current ${c.currentSdkVersion})"
        AdapterCompatibility.Compatible, null -> when (row.bucket) {
            DebuggerSnapshot.Bucket.Missing -> "Configured on server but no adapter in the app"
            DebuggerSnapshot.Bucket.NotConfigured ->
                row.sharedAdapterWith?.let { "Served by the same adapter as ${it.networkName}" }
                    ?: "Adapter in the app but not in the server config"
            DebuggerSnapshot.Bucket.Incomplete -> when (row.incompleteReason) {
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats -> "Initializer loaded but no ad format factory was found"
                // A null incompleteReason falls back to the missing-initializer message.
                DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing, null -> "Initializer class not found"
            }
            DebuggerSnapshot.Bucket.Complete -> null
        }
    }

    /**
     * A new SimpleDateFormat is made on each call, so no instance of this class, which is not
     * thread-safe, is shared. For example, 0 millis gives "1970-01-01 00:00:00 UTC".
     */
    private fun utc(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))

    /**
     * Printed by line whenever a value is null.
     */
    private const val UNKNOWN = "-"
}

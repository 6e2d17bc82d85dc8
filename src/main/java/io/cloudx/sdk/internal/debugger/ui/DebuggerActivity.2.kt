package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.consentSignals

internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): List<DebuggerRow.Detail> = buildList {
    add(buildCmpRow(snapshot = snapshot, onMissingConsentData = onMissingConsentData))
    // The manual consent row appears only without TCF consent, since a TCF string takes precedence
    // over the manual flag.
    if (!snapshot.hasTcfConsent) {
        // A missing value is emphasized too, because null never equals false; false itself flags
        // that consent was withheld.
        add(complianceRow(title = "Has User Consent", value = snapshot.manualHasUserConsent, emphasisWhen = false))
    }
    add(complianceRow(title = "\"Do Not Sell\"", value = snapshot.manualDoNotSell, emphasisWhen = true))
}

/** A compliance fact, emphasized when its value equals [emphasisWhen]. */
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean): DebuggerRow.Detail =
    DebuggerRow.Detail(
        title = title,
        value = value?.toString() ?: "No value set",
        emphasized = value == emphasisWhen,
    )

internal fun buildCmpRow(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): DebuggerRow.Detail {
    val hasData = snapshot.hasConsentData
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = if (hasData) snapshot.cmpName ?: "Unknown" else "None",
        detail = consentSignals(snapshot),
        status = if (hasData) null else DebuggerRow.Status.Warning,
        onTap = if (hasData) null else onMissingConsentData,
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
        detail = when {
            // A requested change takes effect only after restart, so the hint overrides the tap
            // hint.
            forced != null -> "Restart the app to apply"
            tappable -> "Tap to enable, then restart the app"
            else -> null
        },
        onTap = onRequest.takeIf { tappable },
    )
}

package io.cloudx.sdk.internal.debugger

/**
 * Summarizes which consent signals are present, e.g. `"TCF v2 + GPP (SID 2, 6)"`,
 * or `null` when neither is available.
 */
internal fun consentSignals(snapshot: DebuggerSnapshot): String? {
    val parts = buildList {
        if (snapshot.hasTcfConsent) add("TCF v2")
        if (snapshot.hasGppData) {
            // An empty section id list is treated like a missing one.
            val sids = snapshot.gppSectionIds?.takeIf { it.isNotEmpty() }
            add(if (sids != null) "GPP (SID ${sids.joinToString(", ")})" else "GPP (no section ids)")
        }
    }
    // With neither signal present, null is returned instead of an empty string.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" + ")
}

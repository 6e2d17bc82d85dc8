package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver

/** The Post Bid Enabled row, shown only when post-bid is on. */
fun buildPostBidEnabledRow(postBidEnabled: Boolean?): DebuggerRow.Detail? =
    if (postBidEnabled == true) DebuggerRow.Detail(title = "Post Bid Enabled", value = "true") else null

/**
 * Keeps [current] when it already drives [adUnit]; otherwise destroys it and creates a
 * driver for the new unit, if there is one.
 */
internal fun replaceTestAdDriver(
    current: DebuggerTestAdDriver?,
    adUnit: Config.AdUnit?,
    create: (Config.AdUnit) -> DebuggerTestAdDriver,
): DebuggerTestAdDriver? {
    // Equality, not identity: an equal unit from a newer config keeps the running driver. Null
    // with no driver returns null.
    if (current?.adUnit == adUnit) return current
    // The old driver is destroyed before the new one is created, so the two never run at once.
    current?.destroy()
    return adUnit?.let(create)
}

/** The show confirmation timeout of the ad unit, if its format declares one. */
private fun Config.AdUnit.showConfirmationTimeoutMillisOrNull(): Int? =
    when (this) {
        is Config.AdUnit.Interstitial -> showConfirmationTimeoutMillis
        is Config.AdUnit.Rewarded -> showConfirmationTimeoutMillis
        is Config.AdUnit.AppOpen -> showConfirmationTimeoutMillis
        is Config.AdUnit.AdView -> null
        is Config.AdUnit.Native -> null
    }

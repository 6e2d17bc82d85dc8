package io.cloudx.sdk.internal.debugger.ui

import android.content.Intent
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import io.cloudx.sdk.internal.debugger.formatLabel

/** Every ad unit from the server config, sorted by name; tapping one opens its detail screen. */
internal class DebuggerAdUnitsActivity : DebuggerListActivity() {
    override fun screenTitle(snapshot: DebuggerSnapshot?) = "Ad Units"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> =
        if (snapshot.adUnits.isEmpty()) {
            // An empty list shows a message rather than a blank screen.
            listOf(DebuggerRow.Centered("No ad units. This app's server config lists none."))
        } else {
            // Sorting by name gives a stable order whatever order the config lists units in.
            snapshot.adUnits.sortedBy { it.name }.map { unit ->
                DebuggerRow.Detail(
                    title = unit.name,
                    subtitle = "ID ${unit.id}\nFormat ${unit.formatLabel()}",
                    onClick = {
                        startActivity(
                            Intent(this, DebuggerAdUnitDetailActivity::class.java)
                                .putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, unit.id),
                        )
                    },
                )
            }
        }
}

/** The Post Bid Enabled row, shown only when post-bid is on. */
internal fun buildPostBidEnabledRow(postBidEnabled: Boolean?): DebuggerRow.Detail? =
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
internal fun Config.AdUnit.showConfirmationTimeoutMillisOrNull(): Long? =
    when (this) {
        is Config.AdUnit.Interstitial -> showConfirmationTimeoutMillis
        is Config.AdUnit.Rewarded -> showConfirmationTimeoutMillis
        is Config.AdUnit.AppOpen -> showConfirmationTimeoutMillis
        is Config.AdUnit.AdView -> null
        is Config.AdUnit.Native -> null
    }

package io.cloudx.sdk.internal.debugger.ui

import android.content.Intent
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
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
                    detail = "ID ${unit.id}\nFormat ${formatLabel(unit)}",
                    onTap = {
                        startActivity(
                            Intent(this, DebuggerAdUnitDetailActivity::class.java)
                                .putExtra(DebuggerAdUnitDetailActivity.EXTRA_AD_UNIT_ID, unit.id),
                        )
                    },
                )
            }
        }
}

/*
 * Shows one ad unit from the current snapshot, chosen by the intent extra, with an optional
 * test-ad section above its config details. When a snapshot arrives, the detail screen keeps or
 * swaps its test-ad driver. Between start and stop it re-renders on every controller status
 * change, and it destroys the driver only when the activity is destroyed. One controller lives as
 * long as the activity and is handed to every driver it creates, so the status flow it observes
 * stays the same across driver swaps. Rows are rebuilt from scratch on each render, reading both
 * the snapshot and the controller's current status.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.DebuggerTestAdController
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver
import io.cloudx.sdk.internal.debugger.formatLabel
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Detail view of a single ad unit from the server config — its test-ad controls and presentation
 * status (top), then its identity, a TIMEOUTS block, and a FEATURES block.
 */
internal class DebuggerAdUnitDetailActivity : DebuggerListActivity() {
    /**
     * Read from the intent on every access. If the extra is missing, this is null, no unit
     * matches, and the screen shows the "no longer part of this session" row.
     */
    private val adUnitId: String?
        get() = intent.getStringExtra(EXTRA_AD_UNIT_ID)

    private var driver: DebuggerTestAdDriver? = null
    /**
     * The clock is passed as a function reference, so the controller reads the uptime afresh on
     * each call instead of holding a fixed value.
     */
    private val controller = DebuggerTestAdController(uptimeMillis = SystemClock::uptimeMillis)
    private var statusJob: Job? = null

    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.adUnits?.firstOrNull { it.id == adUnitId }?.name ?: "Ad Unit"

    override fun onStart() {
        super.onStart()
        // Each status emission triggers a rerender, which calls testAdRows and reads
        // controller.status.value again.
        statusJob = lifecycleScope.launch { controller.status.collect { rerender() } }
    }

    override fun onStop() {
        // Cancelling stops rerenders while the screen is stopped. Clearing the field lets the next
        // onStart launch a fresh collector.
        statusJob?.cancel()
        statusJob = null
        super.onStop()
    }

    override fun onSnapshot(snapshot: DebuggerSnapshot) {
        // The driver is kept while the matching unit is equal to the one it already drives. If the
        // unit left the snapshot, the old driver is destroyed and this becomes null, so testAdRows
        // returns nothing. The footer receives rendered ads.
        driver = replaceTestAdDriver(driver, snapshot.adUnits.firstOrNull { it.id == adUnitId }) { unit ->
            DebuggerTestAdDriver(context = this, adUnit = unit, adViewContainer = footer, controller = controller)
        }
    }

    override fun onDestroy() {
        // The driver is released here, not in onStop, so a loaded test ad survives a stop/start
        // cycle.
        driver?.destroy()
        driver = null
        super.onDestroy()
    }

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        val unit = snapshot.adUnits.firstOrNull { it.id == adUnitId }
            ?: return listOf(DebuggerRow.Centered("Ad unit $adUnitId is no longer part of this session."))
        return buildList {
            addAll(testAdRows())
            add(section("INFO"))
            add(detail("ID", unit.id))
            add(detail("Name", unit.name))
            add(detail("Ad Format", unit.formatLabel()))
            add(section("TIMEOUTS"))
            add(detail("Bid Response Timeout", "${unit.bidResponseTimeoutMillis} ms"))
            add(detail("Adapter Load Timeout", "${unit.adapterLoadTimeoutMillis} ms"))
            add(detail("Bid Request Max Retries", unit.bidRequestMaxRetries.toString()))
            // Only Interstitial, Rewarded and AppOpen units produce this row. AdView and Native
            // return null and skip it.
            unit.showConfirmationTimeoutMillisOrNull()?.let {
                add(detail("Show Confirmation Timeout", "$it ms"))
            }
            if (unit is Config.AdUnit.AdView) {
                add(detail("Refresh Rate", "${unit.refreshRateMillis} ms"))
                add(detail("Auto Refresh Disabled", unit.autoRefreshDisabled.yesNo()))
            }
            add(section("FEATURES"))
            // The map may have no entry for this unit. In that case each feature value below is
            // passed on as null, and Cache TTL falls back to "Format default".
            val features = snapshot.adUnitFeatures[unit.id]
            add(detail("Arbiter Enabled", features?.arbiterEnabled.yesNo()))
            // This adds a row only when post-bid is true. False or null adds nothing.
            buildPostBidEnabledRow(features?.postBidEnabled)?.let(::add)
            add(detail("Ad Cache Enabled", features?.adCacheEnabled.yesNo()))
            add(detail("Preload Enabled", features?.preloadEnabled.yesNo()))
            add(
                detail(
                    "Cache TTL",
                    features?.cacheTtlMs?.let { "$it ms" } ?: "Format default",
                ),
            )
            add(detail("Max Concurrent Loads", features?.maxConcurrentLoads?.toString()))
        }
    }

    /**
     * The test-ad driver's rows, or nothing when there is no driver. Rows are rebuilt from
     * [DebuggerTestAdController.status] on every render.
     */
    private fun testAdRows(): List<DebuggerRow> = buildList {
        // With no driver, returning from buildList yields an empty list.
        val driver = driver ?: return@buildList
        val status = controller.status.value
        add(section("TEST AD"))
        val hint = when (status.phase) {
            DebuggerTestAdController.Phase.Idle -> if (status.result == null) "Tap to load" else "Tap to load again"
            DebuggerTestAdController.Phase.Loading -> "Loading"
            // A load that does not await a show counts as ready to load again.
            DebuggerTestAdController.Phase.Loaded -> if (status.awaitsShow) "Loaded" else "Tap to load again"
            DebuggerTestAdController.Phase.Showing -> "Showing"
        }
        val description = when {
            // The renderability check comes first, so a non-renderable unit gets this text even if
            // it is showable.
            !driver.isRenderable ->
                "Loads as the app would. Native ads need a publisher layout, so the fill is reported but not rendered."
            driver.isShowable ->
                "Loads as the app would; Show puts the ad over this screen."
            else ->
                "Loads as the app would; the ad renders below the list."
        }
        add(
            DebuggerRow.Detail(
                title = "Load",
                value = hint,
                subtitle = description,
                onClick = { driver.load() }.takeIf { status.canLoad },
            ),
        )
        if (driver.isShowable) {
            add(
                DebuggerRow.Detail(
                    title = "Show",
                    value = when (status.phase) {
                        DebuggerTestAdController.Phase.Loaded -> "Ready"
                        DebuggerTestAdController.Phase.Showing -> "Showing"
                        else -> "Not loaded"
                    },
                    onClick = { driver.show(this@DebuggerAdUnitDetailActivity) }.takeIf { status.canShow },
                ),
            )
        }
        when (val result = status.result) {
            is DebuggerTestAdController.LoadResult.Filled -> {
                add(
                    detail(
                        title = "Winning Bidder",
                        value = result.networkName,
                        status = DebuggerRow.Status.Ok,
                    ),
                )
                // Locale.US forces a "." decimal separator, and %.4f rounds, so 0.01236 becomes
                // "0.0124".
                add(detail(title = "Price (USD)", value = "%.4f".format(Locale.US, result.revenue)))
                add(detail(title = "Load Latency", value = result.latencyMs?.let { "$it ms" }))
                add(detail(title = "Network Placement", value = result.networkPlacement))
            }
            is DebuggerTestAdController.LoadResult.Failed -> {
                add(
                    DebuggerRow.Detail(
                        title = "Load Failed",
                        subtitle = result.error.formattedMessage,
                        subtitleTone = DebuggerRow.Tone.Error,
                        status = DebuggerRow.Status.Error,
                    ),
                )
                add(detail(title = "Load Latency", value = result.latencyMs?.let { "$it ms" }))
            }
            null -> {}
        }
        if (status.events.isNotEmpty()) {
            // Events are listed in the order status.events holds them.
            add(section("EVENTS (NEWEST FIRST)"))
            status.events.forEach { add(DebuggerRow.Detail(title = it)) }
        }
    }

    companion object {
        /** The [Config.AdUnit.id] of the ad unit to show. */
        const val EXTRA_AD_UNIT_ID = "io.cloudx.sdk.debugger.AD_UNIT_ID"
    }
}

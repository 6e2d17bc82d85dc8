package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.time.TimeSource

/**
 * The body of the banner refresh loop: optionally waits for the first refresh delay, then
 * repeatedly loads a banner, tracks the load duration as a [TelemetryMetric.BannerRefresh]
 * metric and waits for the next refresh delay. The loop stops as soon as
 * [AdViewManager.stopIfServerDisabled] reports that refresh has been disabled.
 */
internal suspend fun CoroutineScope.runBannerRefreshLoop(
    loadImmediately: Boolean,
    manager: AdViewManager,
) {
    if (!loadImmediately) {
        val delay = manager.refreshDelayMillis()
        // Integer division truncates the shown seconds, so 1500 ms logs as 1s.
        manager.logger.d("Banner refresh scheduled in ${delay / 1000}s")
        manager.bannerRefreshTimer.awaitTimeout(delay)
        // Re-check after the wait before loading.
        if (manager.stopIfServerDisabled()) return
    }
    // Stops here if the scope was cancelled during the wait, before a load starts.
    ensureActive()
    // The mark is taken before loadBanner(), so the metric covers only the load and never the
    // refresh delay.
    var loadStartTime = TimeSource.Monotonic.markNow()

    while (true) {
        manager.loadBanner()
        // A load taking 1.25s is tracked as 1250 ms.
        val refreshDuration = loadStartTime.elapsedNow()
        manager.metricsTelemetryTracker.track(
            TelemetryMetric.BannerRefresh(refreshDuration.inWholeMilliseconds)
        )

        // Re-check after the load before scheduling the next refresh.
        if (manager.stopIfServerDisabled()) return

        val delay = manager.refreshDelayMillis()
        manager.logger.d("Banner refresh scheduled in ${delay / 1000}s")

        // The delay is read again each cycle, so a changed refresh interval applies from the next
        // wait.
        manager.bannerRefreshTimer.awaitTimeout(delay)

        // Same post-wait re-check as before the loop.
        if (manager.stopIfServerDisabled()) return
        ensureActive()
        // Reset after the wait so the next metric excludes the delay.
        loadStartTime = TimeSource.Monotonic.markNow()
    }
}

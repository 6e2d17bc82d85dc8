package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Starts the per-banner observers for [banner] in this scope.
 *
 * Six jobs are launched: general banner events, impressions,
 * render events, display events, collapse events and the
 * one-shot post-load error handler.
 */
internal fun CoroutineScope.observeBannerEvents(
    banner: LoadedAd<AdViewWrapper>,
    manager: AdViewManager,
    impressedBeforeAttach: Boolean,
    bidderWireName: String?,
) {
    launch { handleBannerEvents(banner, manager) }
    launch { handleBannerImpressionEvents(banner, impressedBeforeAttach, manager) }
    launch { handleBannerRenderEvents(banner, manager) }
    launch { handleBannerDisplayEvents(banner, manager) }
    launch {
        // One collector instance receives every Collapsed event, so any state it keeps spans the
        // banner's lifetime.
        val collector = BannerCollapsedCollector(manager)
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Collapsed>()
            .collect(collector)
    }
    launch {
        // One-shot: the first error reported by the wrapper after
        // loading is treated as a load failure.
        val e = banner.wrapper.lastErrorEvent.filterNotNull().first()
        manager.logger.w("Post-load banner error detected: $e")
        // Render failure duration is measured from the wrapper's load time.
        if (banner.wrapper.loadedAtUptimeMs > 0) {
            manager.adLoader.recordBidderRenderFailure(
                bidder = bidderWireName,
                error = e,
                latencyMs = manager.timeProvider.uptimeMillis() - banner.wrapper.loadedAtUptimeMs,
            )
        }
        if (manager.currentBanner?.wrapper !== banner.wrapper) {
            // The failed banner has already been replaced;
            // destroying the current one would kill the
            // replacement.
            manager.logger.d("Ignoring post-load error from a banner that is no longer current")
            return@launch
        }
        // Refresh counts as suspended only when this banner type pauses refresh while displayed
        // and inline video is active; the same flag later decides whether the restarted loop waits
        // first.
        val refreshSuspended = banner.wrapper.suspendsRefreshWhileDisplayed && manager.inlineVideoActive
        // Deactivate before destroyCurrentBanner(), while the
        // failed banner is still the current one.
        if (refreshSuspended) {
            manager.deactivateInlineVideo()
        }
        manager.destroyCurrentBanner()
        manager.listener?.onAdLoadFailed(manager.adUnitId, e)
        // The failure callback may destroy the manager, so nothing is rescheduled after that.
        if (manager.isDestroyed) return@launch
        if (manager.bannerRefreshTimer.isAutoRefreshEnabled && !manager.stopIfServerDisabled()) {
            manager.startRefreshLoop(loadImmediately = !refreshSuspended)
        } else {
            manager.logger.i("Auto-refresh is off; not reloading after the post-load error")
            // Records that the slot was left empty while refresh was off, since no reload follows
            // here.
            manager.emptiedWhileStopped = true
        }
    }
}

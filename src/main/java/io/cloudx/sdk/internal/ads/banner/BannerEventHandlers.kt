/*
 * Splits one banner's wrapper event stream across several suspending collectors. Each
 * coroutineScope variant runs two observers side by side. It returns only when both finish, and a
 * failure in either cancels the other. The render and display handlers only log the events they
 * filter.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Clicks and expands of [banner] go to the listener. */
internal suspend fun handleBannerEvents(banner: LoadedAd<AdViewWrapper>, manager: AdViewManager) = coroutineScope {
    // Clicks run in a child coroutine, so that expansion observation can run in the calling
    // coroutine at the same time.
    launch { manager.observeBannerClicks(banner) }
    manager.observeBannerExpanded(banner)
}

/** Impressions of [banner], and the revenue each one pays. */
internal suspend fun handleBannerImpressionEvents(
    banner: LoadedAd<AdViewWrapper>,
    impressedBeforeAttach: Boolean,
    manager: AdViewManager,
) = coroutineScope {
    launch { manager.observeBannerImpressions(banner, impressedBeforeAttach) }
    // Revenue events use their own flow and collector, which are also told whether the impression
    // came before attach.
    AdViewManagerRevenuePaidFlow(banner.wrapper.event)
        .collect(AdViewManagerRevenueCollector(banner, impressedBeforeAttach, manager))
}

/** Creative load and error events of [banner]; a post-load error is handled by its own guard. */
internal suspend fun handleBannerRenderEvents(banner: LoadedAd<AdViewWrapper>, manager: AdViewManager) {
    banner.wrapper.event
        .filter { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        .collect { manager.logger.d("Banner render event: $it") }
}

/** Shows and hides of [banner]; the wrapper's refresh suspension listener acts on them. */
internal suspend fun handleBannerDisplayEvents(banner: LoadedAd<AdViewWrapper>, manager: AdViewManager) {
    banner.wrapper.event
        .filter { it is AdViewWrapperEvent.Show || it is AdViewWrapperEvent.Hide }
        .collect { manager.logger.d("Banner display event: $it") }
}

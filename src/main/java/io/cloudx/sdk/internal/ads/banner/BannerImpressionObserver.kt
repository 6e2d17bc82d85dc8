/*
 * Feeds a banner's impression events into a BannerImpressionCollector, giving it the banner, this
 * manager and the impressedBeforeAttach flag.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun AdViewManager.observeBannerImpressions(
    banner: LoadedAd<AdViewWrapper>,
    impressedBeforeAttach: Boolean,
) {
    // Suspends for as long as the flow is collected.
    banner.wrapper.event
        .filterIsInstance<AdViewWrapperEvent.Impression>()
        .collect(
            BannerImpressionCollector(
                banner = banner,
                impressedBeforeAttach = impressedBeforeAttach,
                adViewManager = this,
            )
        )
}

package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes each revenue event by the banner's origin; impressedBeforeAttach is fixed for the
 * collector's lifetime.
 */
internal class AdViewManagerRevenueCollector(
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
    private val manager: AdViewManager
) : FlowCollector<AdViewWrapperEvent.RevenuePaid> {
    override suspend fun emit(value: AdViewWrapperEvent.RevenuePaid) {
        when (banner.origin) {
            // CloudX auction revenue is dispatched only when the impression
            // did not happen before attach.
            AdOrigin.CLOUDX_AUCTION -> if (!impressedBeforeAttach) {
                AdRevenueDispatcher.dispatch(cloudXAd = value.ad, perAdListener = manager.revenueListener)
            }
            // External mediator revenue goes to the ad listener only.
            AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(value.ad, manager.revenueListener)
        }
    }
}

/*
 * Receives a banner's impression events and updates, in order, the manager's shown flag, the
 * per-ad-unit coordinator and the ad-quality gate.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles the impressions of one banner: marks it shown, reports the impression to the
 * coordinator and tells the ad quality gate. An impression fired before this banner was attached
 * was reported then, so its replay only marks the banner shown.
 */
internal class BannerImpressionCollector(
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
    private val adViewManager: AdViewManager,
) : FlowCollector<AdViewWrapperEvent.Impression> {

    override suspend fun emit(value: AdViewWrapperEvent.Impression) {
        adViewManager.logger.i("Banner impression")
        adViewManager.currentBannerShown = true
        // Returning after the shown flag is set keeps a replayed impression from being counted
        // twice by the coordinator and the gate.
        if (impressedBeforeAttach) return
        // The preload config is read from live settings at each impression, so the current values
        // apply.
        adViewManager.coordinator.onImpression(
            networkName = value.ad.networkName,
            config = adViewManager.liveSettingsReader().preloadConfig,
        )
        AdQualityGateHolder.notifyDisplayed(banner.wrapper)
    }
}

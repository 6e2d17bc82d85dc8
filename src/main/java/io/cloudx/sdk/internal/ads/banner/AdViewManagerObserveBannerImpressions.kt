package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Collects banner impressions: marks the current banner as shown, reports the
 * impression to the coordinator and notifies the ad quality gate.
 */
internal suspend fun observeBannerImpressions(banner: LoadedAd<AdViewWrapper>, manager: AdViewManager) {
    // Only impression events are handled; revenue and other wrapper events are ignored by this
    // collector.
    banner.wrapper.event
        .filterIsInstance<AdViewWrapperEvent.Impression>()
        .collect {
            manager.logger.i("Banner impression")
            // Set before the coordinator call so the shown state is recorded even if reporting
            // suspends or fails.
            manager.currentBannerShown = true
            manager.coordinator.onImpression(
                networkName = banner.ad.networkName,
                config = manager.liveSettingsReader().preloadConfig,
            )
            AdQualityGateHolder.notifyDisplayed(banner.wrapper)
        }
}

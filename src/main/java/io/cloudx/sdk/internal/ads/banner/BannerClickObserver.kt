/*
 * Forwards every click from a loaded banner's event flow to the listener, then to the quality
 * gate.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun AdViewManager.observeBannerClicks(banner: LoadedAd<AdViewWrapper>) {
    banner.wrapper.event
        .filterIsInstance<AdViewWrapperEvent.Click>()
        .collect { evt ->
            logger.i("Banner clicked by user")
            // The listener may be null; the quality gate is still notified.
            listener?.onAdClicked(evt.ad)
            AdQualityGateHolder.notifyClicked(banner.wrapper)
        }
}

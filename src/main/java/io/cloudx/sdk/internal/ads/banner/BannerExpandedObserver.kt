/*
 * Logs each expand event from a banner's wrapper and passes its ad to the listener, suspending
 * while collecting.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun AdViewManager.observeBannerExpanded(banner: LoadedAd<AdViewWrapper>) {
    banner.wrapper.event
        .filterIsInstance<AdViewWrapperEvent.Expanded>()
        .collect { evt ->
            logger.i("Banner expanded")
            listener?.onAdExpanded(evt.ad)
        }
}

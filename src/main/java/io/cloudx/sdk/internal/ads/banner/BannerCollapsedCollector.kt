/*
 * Collector that logs each collapse and hands its ad to the manager's listener, if one is set.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class BannerCollapsedCollector(
    private val adViewManager: AdViewManager,
) : FlowCollector<AdViewWrapperEvent.Collapsed> {

    override suspend fun emit(evt: AdViewWrapperEvent.Collapsed) {
        adViewManager.logger.i("Banner collapsed")
        adViewManager.listener?.onAdCollapsed(evt.ad)
    }
}

/*
 * Finishes an optimistic banner fill once its creative arrives in the background, then resets the
 * manager's in-flight fields. A successful load activates the banner with the new ad. An
 * ad-quality failure asks for a replacement, and any other failure only drops the fill. In the
 * finally block, ownership decides cleanup: after a deposit nothing is touched; otherwise the
 * pending load is cancelled and the banner is released, unless it was activated or is on screen.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.util.CXResult

/**
 * Awaits the background creative load of an optimistic banner: on success the banner is
 * activated with the loaded ad, on failure the fill is dropped.
 * In-flight state is always cleared afterwards.
 */
internal suspend fun awaitOptimisticBannerCreative(outcome: OptimisticOutcome.Optimistic<AdViewWrapper>, manager: AdViewManager, banner: LoadedAd<AdViewWrapper>) {
    // Stays false unless activateBanner returns true, so the finally block can tell whether this
    // banner must be released.
    var activated = false
    try {
        // await suspends until the background load settles; a cancellation or exception here still
        // reaches the finally block.
        when (val result = outcome.pendingLoad.await()) {
            is CXResult.Success -> {
                manager.logger.i("Optimistic: background creative load resolved; wiring events for real impression")
                // copy swaps in the loaded ad and keeps the banner's wrapper and telemetry. The
                // bidder wire name is read here, before the finally block clears it.
                activated = manager.activateBanner(banner.copy(ad = result.value), manager.inFlightBidderWireName)
            }

            is CXResult.Failure -> {
                // An ad-quality block asks for a replacement creative.
                manager.logger.w("Optimistic banner background load failed; dropping fill")
                // Failure codes other than an ad-quality block do nothing beyond the log.
                if (result.error.code == CloudXErrorCode.AD_QUALITY_BLOCKED) {
                    manager.requestReplacementAfterAdQualityBlock()
                }
            }
        }
    } finally {
        // In-flight fields are cleared even when await throws or the coroutine is cancelled, so no
        // stale auction state survives this load.
        manager.inFlightWrapper = null
        manager.inFlightPendingLoad = null
        manager.inFlightAuctionContext = null
        manager.inFlightOrigin = null
        manager.inFlightBidderWireName = null
        // When a deposit was made, ownership of the pending load and banner passed elsewhere, so
        // neither is cancelled nor released here.
        if (!manager.inFlightDeposited) {
            // Nothing was deposited: cancel the pending load and release the banner
            // unless it was activated or is the one currently shown.
            outcome.pendingLoad.cancel()
            // Identity comparison keeps the banner on screen from being released if its wrapper is
            // the one shown.
            if (!activated && manager.currentBanner?.wrapper !== banner.wrapper) {
                // Release goes through the ad loader with the whole LoadedAd, not through the
                // wrapper alone.
                manager.adLoader.release(banner)
            }
        }
    }
}

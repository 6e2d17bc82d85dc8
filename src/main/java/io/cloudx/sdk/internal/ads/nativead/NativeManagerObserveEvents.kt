package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Launches the wrapper-event collector + the post-load error guard inside [CoroutineScope].
 */
internal fun CoroutineScope.observeEvents(
    wrapper: NativeWrapper,
    manager: NativeManager,
    loadedAd: LoadedAd<NativeWrapper>,
    bidderWireName: String?,
    operationJob: Job?,
) {
    // Collects for the lifetime of this scope; each event is handled in order, so the impression
    // latch is set before any later Closed or Expired event is processed.
    launch {
        wrapper.event.collect { event ->
            when (event) {
                is NativeWrapperEvent.Impression -> {
                    manager.logger.i("Native ad impression")
                    // An impressed ad can no longer expire.
                    manager.currentImpressionFired = true
                    manager.expiryDelivered = true
                    // Cancel and clear the expiration timer and its deadline so a later
                    // pause/resume cannot re-arm it for an impressed ad.
                    manager.expirationJob?.cancel()
                    manager.expirationJob = null
                    manager.expirationDeadline = null
                    manager.coordinator.onImpression(
                        networkName = event.ad.networkName,
                        config = manager.liveSettingsReader().preloadConfig,
                    )
                    // Quality gate is notified only after the coordinator has recorded the
                    // impression.
                    AdQualityGateHolder.notifyDisplayed(wrapper)
                }
                is NativeWrapperEvent.RevenuePaid -> when (loadedAd.origin) {
                    // Auction fills and externally mediated fills report revenue through different
                    // dispatch paths; the branch is exhaustive over AdOrigin.
                    AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(event.ad, manager.revenueListener)
                    AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(event.ad, manager.revenueListener)
                }
                is NativeWrapperEvent.Click -> {
                    manager.logger.i("Native ad clicked")
                    manager.nativeAdListener?.onNativeAdClicked(event.ad)
                    AdQualityGateHolder.notifyClicked(wrapper)
                }
                is NativeWrapperEvent.Closed -> {
                    // AdChoices opt-out is treated as the ad-closed signal.
                    // Latch-guarded so onNativeAdClosed fires at most once; closing also
                    // counts as a terminal expiry signal.
                    if (manager.closeDelivered) return@collect
                    // Setting expiryDelivered here keeps fireExpired from reporting an ad the user
                    // already closed.
                    manager.closeDelivered = true
                    manager.expiryDelivered = true
                    manager.logger.i("Native ad closed via AdChoices opt-out")
                    manager.nativeAdListener?.onNativeAdClosed(event.ad)
                    AdQualityGateHolder.notifyClosed(wrapper)
                }
                is NativeWrapperEvent.Expired -> manager.fireExpired(loadedAd)
                is NativeWrapperEvent.Error -> {
                    // Errors are only logged here; turning one into a load failure is left to the
                    // post-load guard below.
                    manager.logger.w("Native ad error: ${event.error.formattedMessage}")
                }
                is NativeWrapperEvent.NativeAdLoaded -> Unit
            }
        }
    }

    // Post-load error guard: waits for the first adapter error reported after load and turns
    // the loaded ad into a failure — destroys the wrapper and fires onNativeAdLoadFailed, so the
    // listener may see onNativeAdLoaded followed by onNativeAdLoadFailed for the same ad.
    launch {
        // Suspends until an error is recorded; only the first one is handled, later errors do not
        // re-run teardown.
        val error = wrapper.lastErrorEvent.first { it != null } ?: return@launch
        // Render-to-fail latency, measured on the same uptime clock as `loadedAtUptimeMs`;
        // skipped when the wrapper never recorded a load time.
        if (wrapper.loadedAtUptimeMs > 0L) {
            // Example: loaded at 10_000 ms uptime, error at 12_500 ms gives a latency of 2_500 ms.
            val latencyMs = manager.timeProvider.uptimeMillis() - wrapper.loadedAtUptimeMs
            manager.adLoader.recordBidderRenderFailure(bidderWireName, error, latencyMs)
        }
        // currentAd may have rotated away if a newer load replaced this ad.
        if (manager.currentAd?.wrapper === wrapper) {
            manager.logger.e("Post-load adapter error: ${error.formattedMessage} — destroying native ad")
            // Evict any dedup entry this fill wrote before destroying it.
            manager.clearDedupForFill(manager.currentAd)
            manager.detachCurrent()?.destroy()
            // Clears loadJob only if it is still the job that produced this ad, so a newer load in
            // flight is not forgotten.
            if (operationJob != null && manager.loadJob === operationJob) {
                manager.loadJob = null
            }
            manager.nativeAdListener?.onNativeAdLoadFailed(manager.adUnitId, error)
        }
    }
}

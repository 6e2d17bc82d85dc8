/*
 * Adapts a CloudXAppOpenMediator to the SDK's AppOpenWrapper contract. load installs a fresh
 * listener on the mediator and starts its load through runMediatorLoad, which completes when that
 * listener calls onSuccess or onFailure. The listener's callbacks store the loaded ad and its
 * lifecycle data, report to adLifecycleTracker and emit AppOpenWrapperEvents on a shared flow.
 * show records placement and customData before calling the mediator, so later callbacks build
 * lifecycle data with them. Failures update lastErrorEvent, and destroy clears the listener and
 * releases the tracker's selection.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXAppOpenMediator
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class AppOpenMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXAppOpenMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : AppOpenWrapper {
    private val logger = CXLogger.forAdUnit("AppOpenMediatorWrapper", cloudXAdUnitId)
    /**
     * Checked by the load, show and readiness helpers and by onAdLoaded and onAdInfoChanged, so
     * work after destroy is skipped.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * The extra buffer lets tryEmit succeed without suspending until 64 events are waiting for a
     * slow collector. Past that, emitEvent logs and drops the event.
     */
    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(extraBufferCapacity = 64)
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    /**
     * Written by show and read by listener callbacks. Before the first show, lifecycle data is
     * built with null placement and customData.
     */
    private var placement: String? = null
    private var customData: String? = null

    override val event: SharedFlow<AppOpenWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    @Volatile
    private var loadedAd: CloudXAd? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Throws IllegalStateException until onAdLoaded or onAdInfoChanged has set loadedAd.
     */
    override val currentAdSnapshot: CloudXAd
        get() = checkNotNull(loadedAd) { "Mediator ad has not loaded" }

    /**
     * Each call replaces mediator.listener, so callbacks from a listener installed by an earlier
     * load no longer pass the identity check in onAdInfoChanged.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        val result = runMediatorLoad(
            isDestroyed = destroyed::get,
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(
                        floor = params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor),
                    )
                )
            },
        )
        // A load failure updates lastErrorEvent and the tracker but emits no Error event, unlike a
        // show failure.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the mediator is asked to show, so impression, click and display callbacks
        // carry this placement.
        this.placement = placement
        this.customData = customData
        val result = runMediatorShow(
            isDestroyed = destroyed::get,
            requirement = { mediator.showThreadRequirement },
            show = {
                mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
            },
        )
        if (result is CXResult.Failure) {
            recordError(result.error)
            // If nothing has loaded, the tracker gets lifecycle data holding only placement and
            // customData.
            adLifecycleTracker.trackDisplayError(
                error = result.error,
                data = loadedData?.copy(placement = placement, customData = customData) ?: MediatorAdLifecycleData(
                    placement = placement,
                    customData = customData,
                ),
            )
            emitEvent(
                AppOpenWrapperEvent.Error(
                    ad = loadedAd?.let { it.withPlacement(placement) } ?: UnloadedErrorCloudXAd(
                        adFormat = CloudXAdFormat.APP_OPEN,
                        adUnitId = cloudXAdUnitId,
                        placement = placement,
                        mediatorName = mediatorName,
                    ),
                    error = result.error,
                ),
            )
        }
    }

    /**
     * Readiness comes from the mediator, through a helper that also receives the destroyed flag
     * and the logger.
     */
    override fun isAdReady(): Boolean = readMediatorReadiness(
        logger = logger,
        isDestroyed = destroyed::get,
        isReady = mediator::isAdReady,
    )

    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroy = mediator::destroy,
        )
        // This call is outside destroyMediatorOnce, so it runs on each call to destroy.
        adLifecycleTracker.releaseSelection()
    }

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    /**
     * If no ad has loaded, the tracker receives null data.
     */
    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(
            reason = reason,
            data = loadedData?.copy(
                placement = placement,
                customData = customData,
            ),
        )
    }

    /**
     * A new listener is built for each load, so its settled and loaded flags start fresh each
     * time.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXAppOpenMediatorListener = object : CloudXAppOpenMediatorListener {
        // Only the first load outcome (success or failure) is forwarded.
        private val settled = AtomicBoolean(false)

        @Volatile
        private var loaded = false

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // The first callback wins the settled flag. When the wrapper is already destroyed, it
            // still takes the flag but stores nothing and does not call onSuccess.
            if (!settled.compareAndSet(false, true) || destroyed.get()) return

            // A missing or blank mediationAuctionId is passed as null.
            adLifecycleTracker.registerLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
            val cloudXAd = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = cloudXAd
            // Opens the gate in onAdInfoChanged, so info updates before a successful load are
            // ignored.
            loaded = true
            // The Load event is emitted before onSuccess resumes the suspended load call.
            emitEvent(AppOpenWrapperEvent.Load(ad = cloudXAd))
            onSuccess(cloudXAd)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            // A failure after a success is ignored. Unlike onAdLoaded, this path does not check
            // the destroyed flag.
            if (!settled.compareAndSet(false, true)) return
            onFailure(error)
        }

        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Ignored after destroy, before a load, or when a later load has installed another
            // listener.
            if (destroyed.get() || mediator.listener !== this || !loaded) return
            loadedData = adInfo.toLifecycleData(placement, customData)
            loadedAd = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)
            adLifecycleTracker.updateLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
        }

        // Display, hide and revenue callbacks are not gated by destroyed or by listener identity,
        // so they always emit.
        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Show(ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)))
        }

        // Follows the same error path as a failed show call: lastErrorEvent, then the tracker,
        // then an Error event.
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(error, adInfo.toLifecycleData(placement, customData))
            emitEvent(
                AppOpenWrapperEvent.Error(
                    ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName),
                    error = error,
                )
            )
        }

        // The tracker records the impression first; didFireImpression reads from the same tracker.
        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement, customData))
            emitEvent(AppOpenWrapperEvent.Impression(ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement, customData))
            emitEvent(AppOpenWrapperEvent.Click(ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.Hide(ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)))
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(AppOpenWrapperEvent.RevenuePaid(ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)))
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    /**
     * Non-suspending, so listener callbacks on any thread can emit without blocking.
     */
    private fun emitEvent(event: AppOpenWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}

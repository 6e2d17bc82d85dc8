/*
 * Adapts an external interstitial mediator to the SDK's InterstitialWrapper contract. load and
 * show hand off to the shared runMediatorLoad and runMediatorShow helpers, which apply the
 * mediator's thread requirement and the destroyed flag. A fresh listener is made for each load and
 * turns mediator callbacks into InterstitialWrapperEvent emissions and lifecycle-tracker calls.
 * That listener writes loadedAd and loadedData, which show, trackDestroyed and currentAdSnapshot
 * read afterward. show stores placement and customData, and later display, impression and click
 * callbacks tag their lifecycle data with them.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class InterstitialMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXInterstitialMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : InterstitialWrapper {
    private val logger = CXLogger.forAdUnit("InterstitialMediatorWrapper", cloudXAdUnitId)
    /**
     * Set by destroyMediatorOnce and checked by load, show, readiness and the listener callbacks,
     * so work stops after destroy.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * The extra buffer of 64 lets tryEmit succeed without suspending while slow collectors lag
     * behind; once it is full, emitEvent logs and drops the event.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<InterstitialWrapperEvent> = _event
    /**
     * Holds the most recent load or display error; it starts as null and is only overwritten,
     * never cleared here.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    @Volatile
    private var loadedAd: CloudXAd? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null
    /**
     * Set by show and read in the listener callbacks when they build lifecycle data.
     */
    private var placement: String? = null
    private var customData: String? = null

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((reason: String) -> Unit)? = null
    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    /**
     * Throws IllegalStateException until onAdLoaded has stored an ad.
     */
    override val currentAdSnapshot: CloudXAd
        get() = checkNotNull(loadedAd) {
            "Mediator ad has not loaded"
        }

    /**
     * The listener is installed before mediator.load is called, so early callbacks reach it; the
     * floor is wrapped in CloudXMediatorFloor only when it is non-null.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<out CloudXAd> {
        val result = runMediatorLoad(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.loadThreadRequirement },
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(
                    MediatorParamsFactory.createLoadParams(params.floorRevenuePerImpressionUsd?.let(::CloudXMediatorFloor))
                )
            },
        )
        // Success needs no extra work here because the listener has already emitted Load and
        // stored the ad.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackLoadError(result.error)
        }
        return result
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData

        val result = runMediatorShow(
            isDestroyed = { destroyed.get() },
            requirement = { mediator.showThreadRequirement },
            show = {
                mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
            },
        )
        // A failure is recorded, tracked and also emitted as an Error event.
        if (result is CXResult.Failure) {
            recordError(result.error)
            // If nothing has loaded, a fresh MediatorAdLifecycleData carrying only placement and
            // customData is tracked.
            val errorData =
                loadedData?.copy(
                    placement = placement,
                    customData = customData,
                ) ?: MediatorAdLifecycleData(placement = placement, customData = customData)
            adLifecycleTracker.trackDisplayError(result.error, errorData)
            emitEvent(
                InterstitialWrapperEvent.Error(
                    ad = loadedAd?.withPlacement(placement)
                        ?: UnloadedErrorCloudXAd(
                            adFormat = CloudXAdFormat.INTERSTITIAL,
                            adUnitId = cloudXAdUnitId,
                            placement = placement,
                            mediatorName = mediatorName,
                        ),
                    error = result.error,
                ),
            )
        }
    }

    override fun isAdReady(): Boolean = readMediatorReadiness(
        logger = logger,
        isDestroyed = { destroyed.get() },
        isReady = mediator::isAdReady,
    )

    /**
     * releaseSelection runs on every call, even repeated ones, because it sits outside the
     * once-only helper.
     */
    override fun destroy() {
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroy = mediator::destroy,
        )
        adLifecycleTracker.releaseSelection()
    }

    /**
     * data is null when no ad has loaded.
     */
    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(
            reason = reason,
            data = loadedData?.copy(placement = placement, customData = customData),
        )
    }

    /**
     * Made for each load; onSuccess and onFailure resolve the pending runMediatorLoad.
     */
    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXInterstitialMediatorListener = object : CloudXInterstitialMediatorListener {
        @Volatile
        private var loaded = false
        // The first of onAdLoaded or onAdLoadFailed wins; for example, a late onAdLoaded after a
        // failure returns without registering anything.
        private val settled = AtomicBoolean(false)

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            // The settled flag is set even when the wrapper is destroyed, so a destroyed wrapper
            // neither registers the ad nor calls onSuccess.
            if (!settled.compareAndSet(false, true) || destroyed.get()) {
                return
            }
            adLifecycleTracker.registerLoadedAd(
                adInfo = adInfo,
                mediationAuctionId = extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )
            val ad = adInfo.toCloudXAd(cloudXAdUnitId = cloudXAdUnitId, mediatorName = mediatorName)
            loadedData = adInfo.toLifecycleData(
                placement = this@InterstitialMediatorWrapper.placement,
                customData = this@InterstitialMediatorWrapper.customData,
            )
            loadedAd = ad
            // Marks this listener as loaded, which onAdInfoChanged requires before it accepts
            // updates.
            loaded = true
            // Load is emitted before onSuccess resumes the caller of load.
            emitEvent(InterstitialWrapperEvent.Load(ad))
            onSuccess(ad)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: android.os.Bundle) {
            // There is no destroyed check here, so a failure still resolves the pending load.
            if (!settled.compareAndSet(false, true)) {
                return
            }
            onFailure(error)
        }

        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            // Updates are ignored from a listener that a later load has replaced or destroy has
            // cleared, and from one that has not loaded.
            if (destroyed.get() || mediator.listener !== this || !loaded) {
                return
            }
            loadedData = adInfo.toLifecycleData(
                placement = this@InterstitialMediatorWrapper.placement,
                customData = this@InterstitialMediatorWrapper.customData,
            )
            loadedAd = adInfo.toCloudXAd(
                cloudXAdUnitId = cloudXAdUnitId,
                mediatorName = mediatorName,
            )
            adLifecycleTracker.updateLoadedAd(
                adInfo = adInfo,
                mediationAuctionId = extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            emitEvent(
                InterstitialWrapperEvent.Show(
                    ad = adInfo.toCloudXAd(
                        cloudXAdUnitId = cloudXAdUnitId,
                        mediatorName = mediatorName,
                    ),
                ),
            )
        }

        // Follows the show-failure path but uses the mediator's adInfo instead of loadedAd.
        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: android.os.Bundle) {
            recordError(error)
            adLifecycleTracker.trackDisplayError(
                error = error,
                data = adInfo.toLifecycleData(
                    placement = this@InterstitialMediatorWrapper.placement,
                    customData = this@InterstitialMediatorWrapper.customData,
                ),
            )
            emitEvent(
                InterstitialWrapperEvent.Error(
                    ad = adInfo.toCloudXAd(
                        cloudXAdUnitId = cloudXAdUnitId,
                        mediatorName = mediatorName,
                    ),
                    error = error,
                ),
            )
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            // Tracking runs before the Impression event is emitted.
            adLifecycleTracker.trackImpression(
                data = adInfo.toLifecycleData(
                    placement = this@InterstitialMediatorWrapper.placement,
                    customData = this@InterstitialMediatorWrapper.customData,
                ),
            )
            emitEvent(
                InterstitialWrapperEvent.Impression(
                    ad = adInfo.toCloudXAd(
                        cloudXAdUnitId = cloudXAdUnitId,
                        mediatorName = mediatorName,
                    ),
                ),
            )
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            adLifecycleTracker.trackClick(
                data = adInfo.toLifecycleData(
                    placement = this@InterstitialMediatorWrapper.placement,
                    customData = this@InterstitialMediatorWrapper.customData,
                ),
            )
            emitEvent(
                InterstitialWrapperEvent.Click(
                    ad = adInfo.toCloudXAd(
                        cloudXAdUnitId = cloudXAdUnitId,
                        mediatorName = mediatorName,
                    ),
                ),
            )
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            emitEvent(
                InterstitialWrapperEvent.Hide(
                    ad = adInfo.toCloudXAd(
                        cloudXAdUnitId = cloudXAdUnitId,
                        mediatorName = mediatorName,
                    ),
                ),
            )
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: android.os.Bundle) {
            emitEvent(
                InterstitialWrapperEvent.RevenuePaid(
                    ad = adInfo.toCloudXAd(
                        cloudXAdUnitId = cloudXAdUnitId,
                        mediatorName = mediatorName,
                    ),
                ),
            )
        }
    }

    /**
     * tryEmit does not suspend, so callbacks can emit outside a coroutine.
     */
    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun recordError(error: CloudXError) {
        // Replaces the previous error; collectors of lastErrorEvent see only the latest one.
        _lastErrorEvent.value = error
    }
}

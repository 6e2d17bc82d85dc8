/*
 * Adapts a third-party rewarded mediator to the SDK's RewardedWrapper contract. load and show pass
 * the mediator's start, show and thread-requirement callbacks to the shared runMediatorLoad and
 * runMediatorShow helpers. A per-load listener then turns mediator callbacks into
 * RewardedWrapperEvent emissions and lifecycle-tracker calls. The destroyed flag, the loaded ad
 * and its data, and the placement and customData saved by show are shared between the wrapper
 * methods and that listener.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapperEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXRewardedMediator
import io.cloudx.sdk.mediator.CloudXRewardedMediatorListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

internal class RewardedMediatorWrapper(
    private val cloudXAdUnitId: String,
    private val mediatorName: String,
    private val mediator: CloudXRewardedMediator,
    private val adLifecycleTracker: MediatorAdLifecycleTracker,
) : RewardedWrapper {

    private val logger = CXLogger.forAdUnit("RewardedMediatorWrapper", cloudXAdUnitId)
    /**
     * Shared by load, show, isAdReady, destroy and the listener; once set, the helpers and
     * onAdLoaded stop doing work.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * There is no replay, so events emitted before anyone collects are dropped. With collectors,
     * up to 64 events can wait for slow ones before tryEmit reports failure.
     */
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<RewardedWrapperEvent> = _event
    /**
     * Holds only the most recent error from a failed load, a failed show or onAdDisplayFailed. A
     * later success does not reset it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override var adQualityRequest: CloudXAdQualityRequest? = null
    override var adQualityRevoker: ((String) -> Unit)? = null
    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    /**
     * Written by listener callbacks that may run on another thread, and read by show,
     * currentAdSnapshot and trackDestroyed.
     */
    @Volatile
    private var loadedAd: CloudXAd? = null

    @Volatile
    private var loadedData: MediatorAdLifecycleData? = null

    /**
     * Set by show and read by listener callbacks, so clicks, impressions and rewards carry the
     * placement of the latest show call.
     */
    private var placement: String? = null
    private var customData: String? = null

    /**
     * Throws IllegalStateException until onAdLoaded has stored an ad.
     */
    override val currentAdSnapshot: CloudXAd
        get() = loadedAd ?: error("Mediator ad has not loaded")

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The new listener is installed before mediator.load so that no load callback can be
        // missed. Installing it also makes callbacks on the previous listener fail its identity
        // check.
        val result = runMediatorLoad(
            isDestroyed = destroyed::get,
            requirement = mediator::loadThreadRequirement,
            start = { onSuccess, onFailure ->
                mediator.listener = createMediatorListener(onSuccess, onFailure)
                mediator.load(MediatorParamsFactory.createLoadParams(params.floorRevenuePerImpressionUsd?.let { CloudXMediatorFloor(it) }))
            }
        )
        // Load failures, including those the helper reports itself, update lastErrorEvent and the
        // tracker. Callers only get the returned result, because no Error event is emitted here.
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
            isDestroyed = destroyed::get,
            requirement = mediator::showThreadRequirement,
            show = {
                mediator.show(MediatorParamsFactory.createShowParams(activity, placement, customData))
            }
        )
        // If show fails before any ad loaded, the tracker gets data that holds only placement and
        // customData, with the four remaining fields null.
        if (result is CXResult.Failure) {
            recordError(result.error)
            adLifecycleTracker.trackDisplayError(
                error = result.error,
                data = loadedData?.copy(placement = placement, customData = customData)
                    ?: MediatorAdLifecycleData(placement, customData, null, null, null, null),
            )
            // If nothing loaded, a placeholder rewarded ad stands in so that the Error event still
            // names the ad unit, placement and mediator.
            emitEvent(RewardedWrapperEvent.Error(loadedAd?.withPlacement(placement)
                ?: UnloadedErrorCloudXAd(CloudXAdFormat.REWARDED, cloudXAdUnitId, placement, mediatorName = mediatorName), result.error))
        }
    }

    override fun isAdReady(): Boolean = readMediatorReadiness(
        logger = logger,
        isDestroyed = destroyed::get,
        isReady = mediator::isAdReady,
    )

    override fun destroy() {
        // The helper runs at most once through the destroyed flag. The selection is released on
        // every call, even repeated ones.
        destroyMediatorOnce(
            destroyed = destroyed,
            logger = logger,
            clearListener = { mediator.listener = null },
            destroy = mediator::destroy,
        )
        adLifecycleTracker.releaseSelection()
    }

    /**
     * Passes null data when no ad ever loaded; otherwise it adds the latest placement and
     * customData to the loaded data.
     */
    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(
            reason = reason,
            data = loadedData?.copy(placement = placement, customData = customData),
        )
    }

    private fun createMediatorListener(
        onSuccess: (CloudXAd) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ): CloudXRewardedMediatorListener = object : CloudXRewardedMediatorListener {
        // The first of onAdLoaded or onAdLoadFailed wins. Any later load callback on this listener
        // is ignored, so onSuccess or onFailure completes the load at most once.
        private val settled = AtomicBoolean(false)

        // Blocks onAdInfoChanged from replacing loadedAd or loadedData before onAdLoaded has
        // stored them.
        @Volatile
        private var loaded = false

        override fun onAdInfoChanged(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Ignored after destroy, once a newer load has replaced this listener, or before this
            // listener's load succeeded.
            if (destroyed.get() || mediator.listener !== this || !loaded) return
            loadedData = adInfo.toLifecycleData(
                placement = placement,
                customData = customData
            )
            loadedAd = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            // A missing or blank mediationAuctionId reaches the tracker as null. For example, a
            // value of " " becomes null.
            adLifecycleTracker.updateLoadedAd(adInfo, extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() })
        }

        override fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // Settlement is claimed before the destroyed check. After destroy, a late load
            // callback sets settled and then returns.
            if (!settled.compareAndSet(false, true) || destroyed.get()) return
            adLifecycleTracker.registerLoadedAd(
                adInfo = adInfo,
                mediationAuctionId = extras.getString("mediationAuctionId")?.takeIf { it.isNotBlank() },
            )
            val ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)
            loadedData = adInfo.toLifecycleData(
                placement = placement,
                customData = customData
            )
            loadedAd = ad
            // Set only after loadedAd and loadedData are written, so onAdInfoChanged never runs
            // before they exist.
            loaded = true
            emitEvent(RewardedWrapperEvent.Load(ad))
            onSuccess(ad)
        }

        override fun onAdLoadFailed(error: CloudXError, extras: Bundle) {
            if (!settled.compareAndSet(false, true)) return
            onFailure(error)
        }

        override fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.RevenuePaid(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

        override fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.Show(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

        override fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            emitEvent(RewardedWrapperEvent.Hide(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

        override fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            // The tracker records the click before listeners get the Click event. Impressions and
            // rewards below follow the same order.
            adLifecycleTracker.trackClick(adInfo.toLifecycleData(placement = placement, customData = customData))
            emitEvent(RewardedWrapperEvent.Click(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

        override fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle) {
            adLifecycleTracker.trackImpression(adInfo.toLifecycleData(placement = placement, customData = customData))
            emitEvent(RewardedWrapperEvent.Impression(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName)))
        }

        override fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle) {
            adLifecycleTracker.trackReward(
                reward = reward,
                data = adInfo.toLifecycleData(placement = placement, customData = customData),
            )
            emitEvent(
                RewardedWrapperEvent.Reward(
                    ad = adInfo.toCloudXAd(cloudXAdUnitId, mediatorName),
                    reward = reward
                )
            )
        }

        override fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle) {
            // Follows the same three steps as a failed show: store the error, report it to the
            // tracker, emit Error.
            recordError(error)
            adLifecycleTracker.trackDisplayError(
                error = error,
                data = adInfo.toLifecycleData(placement = placement, customData = customData),
            )
            emitEvent(RewardedWrapperEvent.Error(adInfo.toCloudXAd(cloudXAdUnitId, mediatorName), error))
        }
    }

    private fun recordError(error: CloudXError) {
        _lastErrorEvent.value = error
    }

    private fun emitEvent(event: RewardedWrapperEvent) {
        // tryEmit returns false only when collectors exist and all 64 buffered slots are full. In
        // that case the event is dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }
}

/*
 * Wraps a CloudXRewardedAdapter so callers get a suspending load result, a stream of
 * RewardedWrapperEvent values and lifecycle tracking for one rewarded ad. The adapter is built
 * with a listener defined here. Its callbacks update freshness, load extras and realized revenue,
 * report to adLifecycleTracker, and emit events into a buffered shared flow. load() subscribes to
 * that flow before dispatching the adapter load, then races the first Load or Error event against
 * a denied network-request start. show() stores placement and customData, which later callbacks
 * attach to tracking and to ad snapshots; destroy() runs once and cancels the main scope.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    private val rewardProvider: () -> CloudXReward? = { null },
    createRewardedAdapter: (adapterListener: CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedWrapper {

    // Main-thread scope that hosts the load() event waiter; destroy() cancels it, which also
    // cancels any pending wait.
    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    private val logger = CXLogger.forAdUnit("RewardedAdapterWrapper", ad.adUnitId)

    // No replay, but 64 extra slots let tryEmit from adapter callbacks succeed without suspending
    // while subscribers lag; events emitted with no subscriber are not kept.
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    // Holds the most recent error, set both by an expired show and by adapter errors.
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event: SharedFlow<RewardedWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    // The adapter receives this wrapper's listener at construction, so every adapter callback goes
    // through the object built in createAdapterListener.
    private val rewardedAdapter = createRewardedAdapter(createAdapterListener())
    // Written in onAdLoaded and merged into the extra info of each later tracked event.
    @Volatile
    private var loadExtraInfo: Bundle? = null
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null
    // Set by show() and read by the impression, reward and click callbacks for tracking.
    private var placement: String? = null
    private var customData: String? = null
    // Makes destroy() run once and makes the impression, reward and click callbacks return early
    // after destruction.
    private val destroyed = AtomicBoolean(false)

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart

    override val deadline: BidDeadline?
        get() = freshness.deadline

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val isTransferable: Boolean
        get() = transferable

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    override val viewContext: Context?
        get() = null

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    // UNDISPATCHED starts the collector right away, so it subscribes to the non-replaying flow
    // before the adapter load is dispatched and cannot miss a Load or Error emitted during
    // dispatch.
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> =
        scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error }
        }.let { deferred ->
            val cancellationHandle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
            try {
                // The load params carry tryStart, so the adapter goes through the gate before it
                // begins its network request.
                dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
                    rewardedAdapter.load(
                        AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart)
                    )
                }
                // Fails fast if the network request start is denied; otherwise waits for the load outcome.
                select {
                    // Completes with an error when the gate refuses the start, giving a failure
                    // without waiting for an adapter event.
                    networkRequestStartGate.deniedStart.onAwait { error -> error.toFailure() }
                    deferred.onAwait { evt ->
                        when (evt) {
                            is RewardedWrapperEvent.Load -> evt.ad.toSuccess()
                            is RewardedWrapperEvent.Error -> evt.error.toFailure()
                            else -> error("Unexpected rewarded load event: $evt")
                        }
                    }
                }.also {
                    // The success path disposes the handle and closes the gate here, and the catch
                    // does the same for exceptions and cancellation.
                    cancellationHandle.dispose()
                    networkRequestStartGate.close()
                }
            } catch (t: Throwable) {
                cancellationHandle.dispose()
                networkRequestStartGate.close()
                throw t
            }
        }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        this.placement = placement
        this.customData = customData
        // placement and customData are stored before the expiry check, so the Error snapshot from
        // an expired show still carries the placement.
        freshness.rejectShowIfExpired()?.let { expiredError ->
            reportShowFailure(expiredError)
            return
        }
        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = !isExpired() && rewardedAdapter.isAdReady()

    override fun destroy() {
        // getAndSet lets only the first caller, even under concurrent calls, close the gate,
        // cancel the scope and destroy the adapter.
        if (destroyed.getAndSet(true)) {
            return
        }
        networkRequestStartGate.close()
        scope.cancel()
        rewardedAdapter.destroy()
    }

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    // Builds a fresh snapshot on each call; realizedRevenue is only set in onAdImpression, so
    // earlier snapshots are built with null revenue.
    private fun currentAd(): CloudXAd =
        ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)

    private fun emitEvent(event: RewardedWrapperEvent) {
        // tryEmit never suspends; it returns false only when the buffer is full, and the event is
        // then logged and dropped.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event.javaClass.simpleName}")
        }
    }

    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(RewardedWrapperEvent.Error(currentAd(), error))
        _lastErrorEvent.value = error
    }

    private fun createAdapterListener() = object : CloudXRewardedAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            // Records the load with freshness, which later backs deadline and rejectShowIfExpired
            // in show().
            freshness.markLoaded()
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(RewardedWrapperEvent.Load(currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(RewardedWrapperEvent.Show(currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return
            val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
            // The impression is tracked first, then revenue is derived from the merged extras, so
            // the Impression and RevenuePaid events share one snapshot that includes it.
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo)
            realizedRevenue = effectiveExtraInfo.toRealizedRevenue()
            val impressionAd = currentAd()
            emitEvent(RewardedWrapperEvent.Impression(impressionAd))
            emitEvent(RewardedWrapperEvent.RevenuePaid(impressionAd))
        }

        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            if (destroyed.get()) return
            val rewardedAd = currentAd()
            // For a "cloudx" mediator, rewardProvider's reward replaces the adapter's unless it
            // returns null. With the default provider ({ null }) the adapter's reward is kept.
            val finalReward = if (rewardedAd.mediatorName == "cloudx") {
                rewardProvider() ?: reward
            } else {
                reward
            }
            adLifecycleTracker.trackReward(finalReward, placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(RewardedWrapperEvent.Reward(rewardedAd, finalReward))
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(RewardedWrapperEvent.Hide(currentAd()))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(RewardedWrapperEvent.Click(currentAd()))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The error is tagged with a wire error code taken from extraInfo. Unlike impression
            // and click, errors are still tracked and emitted after destroy.
            val taggedError = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(taggedError)
            emitEvent(RewardedWrapperEvent.Error(currentAd(), taggedError))
            _lastErrorEvent.value = taggedError
        }
    }
}

/*
 * Wraps one interstitial network adapter. It turns the adapter's listener callbacks into a stream
 * of wrapper events plus a latest-error state, and it drives the adapter's load and show. load
 * subscribes to the event stream before asking the adapter to load, then races the first Load or
 * Error event against a denial from the network request gate. show stores placement and custom
 * data, rejects a show that freshness reports as expired, and otherwise forwards to the adapter.
 * Later impression and click callbacks use those stored values together with extras merged over
 * the load-time extras.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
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

/**
 * createInterstitialAdapter is invoked once, during construction, with the listener that feeds
 * this wrapper's events.
 */
internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : InterstitialWrapper {

    override val viewContext: Context?
        get() = null

    /**
     * Written by show and read by currentAd and the impression and click callbacks, so it is null
     * in events that fire before the first show.
     */
    private var placement: String? = null

    private var customData: String? = null

    // Extras from onAdLoaded, used as the baseline merged with per-event extras
    // (see [effectiveExtraInfo]).
    @Volatile
    private var loadExtraInfo: Bundle? = null

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Set on each impression, so Load and Show events before the first impression carry no
     * realized revenue.
     */
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")
    private val logger = CXLogger.forAdUnit("InterstitialAdapterWrapper", ad.adUnitId)

    /**
     * With subscribers present, tryEmit never suspends, and it fails only once 64 undelivered
     * events are buffered. With no subscriber, events are dropped because there is no replay.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    /**
     * Holds the most recent error, whether from a rejected show or from the adapter; nothing here
     * clears it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<InterstitialWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    private val interstitialAdapter: CloudXInterstitialAdapter =
        createInterstitialAdapter(createAdapterListener())

    private val destroyed = AtomicBoolean(false)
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

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val currentAdSnapshot: CloudXAd get() = currentAd()
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // UNDISPATCHED subscribes to the replay-less event flow right away, before the adapter is
        // asked to load. Otherwise, a Load or Error emitted synchronously by the adapter could be
        // missed and the wait would never end.
        val waitForEvent = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }
        // Returns a handle tied to the caller's job. It is disposed in the finally block so it
        // does not outlive this call.
        val closeOnCancellation = networkRequestStartGate.closeOnCancellation(coroutineContext.job)

        try {
            dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
                // Passes tryStart so the adapter itself claims the gate when its network request
                // begins.
                interstitialAdapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }

            // Whichever completes first decides the result: a gate denial becomes a failure
            // carrying its error, otherwise the first Load or Error event does. Cancelling the
            // wrapper scope in destroy cancels waitForEvent, so a pending load ends with
            // cancellation instead of hanging.
            return select {
                networkRequestStartGate.deniedStart.onAwait { error ->
                    error.toFailure()
                }
                waitForEvent.onAwait { event ->
                    when (event) {
                        is InterstitialWrapperEvent.Error -> event.error.toFailure()
                        is InterstitialWrapperEvent.Load -> event.ad.toSuccess()
                        else -> error("Unexpected interstitial load event: $event")
                    }
                }
            }
        } finally {
            closeOnCancellation.dispose()
            // Runs on success, failure and cancellation alike, so the gate is closed after every
            // load attempt.
            networkRequestStartGate.close()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the expiry check so that an Error event for a rejected show still carries
        // this placement.
        this.placement = placement
        this.customData = customData

        freshness.rejectShowIfExpired()?.let { error ->
            reportShowFailure(error)
            return
        }

        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    /**
     * Short-circuits: the adapter is only consulted when isExpired returns false.
     */
    override fun isAdReady(): Boolean = !isExpired() && interstitialAdapter.isAdReady()

    override fun destroy() {
        // getAndSet lets only the first call through, so the adapter is destroyed at most once.
        if (destroyed.getAndSet(true)) {
            return
        }

        networkRequestStartGate.close()
        scope.cancel()

        interstitialAdapter.destroy()
    }

    // Event extras take precedence over the load-time baseline.
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(base = loadExtraInfo, override = eventExtraInfo)

    /**
     * For example, after show with placement "home" and one impression, this yields the ad with
     * placement "home" and that impression's revenue. Before show, both are null.
     */
    private fun currentAd(): CloudXAd {
        // Stamp the latest impression's realized revenue so listeners read it off the ad.
        return ad.withPlacement(placement)
            .withRealizedRevenue(realizedRevenue)
    }

    private fun emitEvent(event: InterstitialWrapperEvent) {
        // A false result means subscribers exist and the buffer is full; the event is then lost
        // and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(InterstitialWrapperEvent.Error(currentAd(), error))
        _lastErrorEvent.value = error
    }

    private fun createAdapterListener() = object : CloudXInterstitialAdapterListener {

        override fun onAdLoaded(extraInfo: Bundle?) {
            // Marked before the Load event is emitted, so freshness already reflects the load when
            // load returns.
            freshness.markLoaded()
            // Kept as the baseline that impression and click extras are merged over.
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(InterstitialWrapperEvent.Load(currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            // Extras are recorded at impression; see [effectiveExtraInfo].
            emitEvent(InterstitialWrapperEvent.Show(currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // After destroy, impressions are neither tracked nor emitted; display, hide and error
            // callbacks still emit.
            if (destroyed.get()) {
                return
            }

            // A key present both here and in the load extras takes the value from this event.
            val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo)

            // Stamp the parsed revenue onto the ad so listeners read it off the
            // Impression and RevenuePaid events.
            realizedRevenue = effectiveExtraInfo.toRealizedRevenue()
            // A single stamped ad is shared by both events, so Impression and RevenuePaid report
            // the same revenue.
            val ad = currentAd()
            emitEvent(InterstitialWrapperEvent.Impression(ad))
            emitEvent(InterstitialWrapperEvent.RevenuePaid(ad))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            // Same guard as impressions: clicks arriving after destroy are not tracked.
            if (destroyed.get()) {
                return
            }

            adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(InterstitialWrapperEvent.Click(currentAd()))
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(InterstitialWrapperEvent.Hide(currentAd()))
        }

        // An error during load also completes a pending load call, because its waiter accepts
        // Error events. The same error is then kept as lastErrorEvent.
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // Stamp the upstream wire error code from the extras.
            val stampedError = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(stampedError)
            emitEvent(InterstitialWrapperEvent.Error(currentAd(), stampedError))
            _lastErrorEvent.value = stampedError
        }
    }
}

/*
 * Wraps a partner native ad adapter and turns its listener callbacks into lifecycle-tracker calls
 * and a replayed event flow. load starts collecting the flow before asking the adapter to load,
 * then suspends until the first loaded or error event. Callbacks record state (deadline, extras,
 * revenue, flags) on the calling thread and emit events from a main-thread scope, so each event
 * carries a snapshot built from that state. Impressions and clicks are dropped unless the billing
 * checks pass, and destroy runs its teardown only once.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class NativeAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    override val isTransferable: Boolean = false,
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeWrapper {

    // Committed once the partner reports a successful load.
    @Volatile
    override var deadline: BidDeadline? = null
        private set

    /**
     * Stays 0 until onNativeAdLoaded stamps it with the time provider's uptime.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")
    /**
     * The replay buffer lets a collector that subscribes after an emit still receive up to the
     * last 16 events.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    /**
     * Updated only in onAdError, after the matching Error event has been emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<NativeWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * The listener is built first and handed to the factory, so every partner callback reaches the
     * wrapper through that object.
     */
    private val nativeAdapter: CloudXNativeAdAdapter = createNativeAdapter(createAdapterListener())

    private val impressionTracked = AtomicBoolean(false)
    private val expired = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)
    /**
     * Reads the tracker's record, not the local impressionTracked flag.
     */
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    override fun trackDestroyed(reason: String) =
        adLifecycleTracker.trackDestroyed(reason)

    override val isPartnerExpired: Boolean
        get() = expired.get()

    override val isPartnerClosed: Boolean
        get() = closed.get()

    override val isDestroyed: Boolean
        get() = destroyed.get()

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    /**
     * Before a load and an impression, both the native ad and the revenue are still null and are
     * passed through as such.
     */
    private fun currentAd(): CloudXAd = ad.withNativeAd(loadedNativeAd).withRealizedRevenue(realizedRevenue)

    override val viewContext: Context?
        get() = null

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Collecting starts before the load request, and the replay buffer keeps an early event,
        // so a fast result is not missed; other events such as Impression are skipped by the
        // filter.
        val evtJob = scope.async {
            event.first { ev -> ev is NativeWrapperEvent.NativeAdLoaded || ev is NativeWrapperEvent.Error }
        }

        dispatchAdapterOperation(nativeAdapter.loadThreadRequirement) {
            nativeAdapter.load(AdapterParamsFactory.createLoadParams())
        }
        // Only the two event types above can pass the filter, so the else branch is never reached.
        return when (val ev = evtJob.await()) {
            is NativeWrapperEvent.Error -> ev.error.toFailure()
            is NativeWrapperEvent.NativeAdLoaded -> ev.ad.toSuccess()
            else -> error("Unexpected native load event: $ev")
        }
    }

    override fun destroy() {
        // getAndSet lets only the first caller continue, so repeated calls do no further work.
        if (destroyed.getAndSet(true)) return
        // Marking expired also makes isPartnerExpired report true after destroy.
        expired.set(true)
        // Cancelling the scope drops any pending emits and cancels a load still waiting in await.
        scope.cancel()
        nativeAdapter.destroy()
    }

    /**
     * A null deadline (no load delivered yet) counts as not expired, so an impression before load
     * can still be billed.
     */
    private fun isImpressionBillable(): Boolean = !destroyed.get() && !expired.get() && deadline?.isExpired() != true

    /**
     * Once an impression is tracked, clicks stay billable past expiry or the deadline; without one
     * they need the same conditions as an impression.
     */
    private fun isClickBillable(): Boolean =
        !destroyed.get() &&
            (impressionTracked.get() || (!expired.get() && deadline?.isExpired() != true))

    private fun createAdapterListener() = object : CloudXNativeAdAdapterListener {
        // Set when onNativeAdLoaded commits the deadline. A partner may fire onAdImpression
        // before onLoad; such impressions are additionally tracked as pre-load impressions.
        @Volatile
        var loadDelivered = false

        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            loadDelivered = true
            // The deadline is derived from the bid receipt time plus ttl, and it is set only here.
            deadline = bidDeadline(
                bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                ttl = ttl,
                timeProvider = timeProvider,
            )
            // A copy is kept so later event extras can be merged with the load extras.
            loadExtraInfo = copyExtraInfo(extraInfo)
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            // loadedNativeAd is assigned on the main scope just before the emit, so the emitted
            // snapshot includes the ad.
            scope.launch {
                loadedNativeAd = nativeAd
                _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (!isImpressionBillable()) return

            // An impression that arrives before onNativeAdLoaded is additionally recorded as a
            // pre-load impression.
            if (!loadDelivered) adLifecycleTracker.trackImpressionBeforeLoad()
            (this@NativeAdapterWrapper).impressionTracked.set(true)
            val fullExtras = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(extraInfo = fullExtras)
            // Stored before launching, so the snapshot built in the coroutine already carries the
            // revenue.
            realizedRevenue = fullExtras.toRealizedRevenue()
            scope.launch {
                val realizedAd = currentAd()
                // Impression and RevenuePaid are emitted in this order with the same snapshot.
                _event.emit(NativeWrapperEvent.Impression(realizedAd))
                _event.emit(NativeWrapperEvent.RevenuePaid(realizedAd))
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (!isClickBillable()) return
            adLifecycleTracker.trackClick(extraInfo = effectiveExtraInfo(extraInfo))
            scope.launch { _event.emit(NativeWrapperEvent.Click(currentAd())) }
        }

        // Not gated by any billing check; it only sets the flag and emits the event.
        override fun onAdClosed(extraInfo: Bundle?) {
            (this@NativeAdapterWrapper).closed.set(true)
            scope.launch { _event.emit(NativeWrapperEvent.Closed(currentAd())) }
        }

        override fun onAdExpired(extraInfo: Bundle?) {
            (this@NativeAdapterWrapper).expired.set(true)
            scope.launch { _event.emit(NativeWrapperEvent.Expired(currentAd())) }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The error is enriched with a wire error code from the extras before it is tracked
            // and emitted.
            val enrichedError = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(enrichedError)
            scope.launch {
                _event.emit(NativeWrapperEvent.Error(currentAd(), enrichedError))
                _lastErrorEvent.value = enrichedError
            }
        }
    }

    /**
     * Combines the extras saved at load with the extras of this event before they reach the
     * tracker.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    /**
     * Null until onNativeAdLoaded copies the partner's load extras.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null
}

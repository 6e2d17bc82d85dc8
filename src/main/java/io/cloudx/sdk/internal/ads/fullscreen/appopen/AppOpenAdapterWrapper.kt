/*
 * Wraps one app-open adapter and turns its listener callbacks into wrapper events on a shared
 * flow, which load() waits on to learn whether the load succeeded. show() stores placement and
 * customData first, then either reports an expiry error or hands the show call to the thread the
 * adapter requires. Callbacks share state with the rest of the class: load extras are kept and
 * merged into impression and click extras, and the impression sets realized revenue, which later
 * ad snapshots then carry. destroy() runs once and cancels the scope, so a load() still waiting is
 * cancelled, and later impression and click callbacks are ignored.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Wraps a single [CloudXAppOpenAdapter] for the app-open ad format.
 * Delegates load/show to the adapter and mirrors lifecycle callbacks into a stable event stream.
 */
internal class AppOpenAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    createAppOpenAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenWrapper {

    // ==================== CoroutineScope ====================

    /** Main-thread scope used to await the load outcome. */
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")

    private val logger: CloudXLogger =
        CXLogger.forAdUnit("AppOpenAdapterWrapper", ad.adUnitId)

    // ==================== Internals ====================

    private val _event = MutableSharedFlow<AppOpenWrapperEvent>(
        extraBufferCapacity = 64,
    )
    /**
     * Holds the latest error from an expired show or an adapter error; nothing in this class sets
     * it back to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val event: SharedFlow<AppOpenWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override val isTransferable: Boolean get() = transferable
    override val deadline: BidDeadline? get() = freshness.deadline
    override val isDestroyed: Boolean get() = destroyed.get()
    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)
    override val currentAdSnapshot: CloudXAd get() = currentAd()

    /**
     * The listener built here is the only way adapter callbacks reach this wrapper's flows and
     * tracker.
     */
    private val appOpenAdapter = createAppOpenAdapter(createAdapterListener())
    private val destroyed = AtomicBoolean(false)

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Extras from the successful load, used as the base that later impression and click extras are
     * merged onto.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    // Placement/customData are set at show() time.
    private var placement: String? = null
    private var customData: String? = null

    /**
     * Set on impression and attached to every ad snapshot taken after that by currentAd().
     */
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    // ==================== load ====================

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The shared flow has no replay, so the wait has to be registered before adapter.load
        // runs; UNDISPATCHED subscribes right away, and a Load or Error fired synchronously inside
        // load() is still caught. Other events such as Show or Click do not end the wait.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is AppOpenWrapperEvent.Load || it is AppOpenWrapperEvent.Error }
        }

        val loadParams = AdapterParamsFactory.createLoadParams()
        val loadThreadRequirement = appOpenAdapter.loadThreadRequirement
        // Runs the adapter's load on the thread its loadThreadRequirement asks for; the result
        // comes back only through the listener.
        dispatchAdapterOperation(loadThreadRequirement) { appOpenAdapter.load(loadParams) }

        // The else branch cannot be reached, because the first() filter lets only Load and Error
        // through.
        return when (val event = evtJob.await()) {
            is AppOpenWrapperEvent.Error -> event.error.toFailure()
            is AppOpenWrapperEvent.Load -> event.ad.toSuccess()
            else -> error("Unexpected app-open load event: $event")
        }
    }

    // ==================== show ====================

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Keep the host-supplied attribution so impression/click callbacks forward it.
        this.placement = placement
        this.customData = customData
        // An expired ad never reaches the adapter: the failure is sent as an Error event and show
        // returns normally instead of throwing.
        freshness.rejectShowIfExpired()?.let { e ->
            reportShowFailure(e); return
        }
        dispatchAdapterOperation(appOpenAdapter.showThreadRequirement) {
            appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override val viewContext: Context? get() = null

    /**
     * Expiry is checked first, so the adapter is only asked once the freshness window still holds.
     */
    override fun isAdReady(): Boolean = !isExpired() && appOpenAdapter.isAdReady()

    // ==================== destroy ====================

    override fun destroy() {
        // getAndSet makes teardown happen once even under concurrent calls; cancelling the scope
        // makes a pending load() await throw CancellationException.
        if (destroyed.getAndSet(true)) return
        scope.cancel()
        appOpenAdapter.destroy()
    }

    // ==================== Internals: creators ====================

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)


    /**
     * A new snapshot is built on every call, so events before the impression carry no revenue and
     * events after it do.
     */
    private fun currentAd(): CloudXAd = ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)

    /**
     * tryEmit never suspends; with a 64-event buffer it fails only when subscribers fall behind,
     * and then the event is logged and dropped.
     */
    private fun emitEvent(event: AppOpenWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    private fun reportShowFailure(error: CloudXError) {
        // The message names expiry because the only caller is the freshness rejection in show().
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(
            event = AppOpenWrapperEvent.Error(
                ad = currentAd(),
                error = error,
            )
        )
        _lastErrorEvent.value = error
    }

    private fun createAdapterListener() = object : CloudXAppOpenAdapterListener {

        override fun onAdLoaded(extraInfo: Bundle?) {
            // Starts the freshness window that deadline, isAdReady and show later check against.
            freshness.markLoaded()
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(
                event = AppOpenWrapperEvent.Load(currentAd())
            )
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(AppOpenWrapperEvent.Show(currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // After destroy, impressions are neither tracked nor emitted, while display, hide and
            // error callbacks still emit.
            if (destroyed.get()) return
            val effectiveExtraInfo = effectiveExtraInfo(extraInfo)
            // Forward placement/customData with the impression.
            adLifecycleTracker.trackImpression(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo,
            )

            // Revenue is stored before the snapshot, so the Impression and RevenuePaid events
            // share one ad object that carries it.
            realizedRevenue = effectiveExtraInfo.toRealizedRevenue()
            val adWithRev = currentAd()
            emitEvent(AppOpenWrapperEvent.Impression(adWithRev))
            emitEvent(AppOpenWrapperEvent.RevenuePaid(adWithRev))
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            if (destroyed.get()) return
            // Forward placement/customData with the click.
            adLifecycleTracker.trackClick(
                placement = placement,
                customData = customData,
                extraInfo = effectiveExtraInfo(extraInfo),
            )
            emitEvent(
                event = AppOpenWrapperEvent.Click(currentAd())
            )
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(AppOpenWrapperEvent.Hide(currentAd()))

        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The wire error code from the extras is added once, and that same annotated error
            // goes to the tracker, the Error event and lastErrorEvent.
            val annotated = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(annotated)
            emitEvent(
                event = AppOpenWrapperEvent.Error(
                    ad = currentAd(),
                    error = annotated,
                )
            )
            _lastErrorEvent.value = annotated
        }
    }
}

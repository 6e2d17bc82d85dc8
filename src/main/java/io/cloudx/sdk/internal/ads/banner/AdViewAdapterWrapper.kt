/*
 * Wraps one banner network adapter so that its callbacks become a replayed flow of wrapper events,
 * and so that its view is added to, shown in, hidden in and removed from an ad view container. The
 * load method starts the adapter and suspends until the first Load or Error event or a denied
 * network start, whichever comes first. Attach, visibility, suspend, resume and destroy share a
 * lock-guarded suspended flag and a visibility generation counter. When the adapter also
 * implements the foreground listener, those transitions run in one serial queue, so attach comes
 * before visible and teardown follows everything admitted earlier. Destroy is one-shot through an
 * atomic flag that the callback paths check.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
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
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration

/**
 * Обгортка банерного адаптера.
 *
 * @property ad                    оголошення
 * @property adLifecycleTracker    трекер життєвого циклу
 * @property bidPayload            корисні дані реклами зі ставки
 * @property adViewContainer       контейнер для перегляду банерів.
 * @property transferable          чи можна цю обгортку передати для повторного використання.
 */
internal class AdViewAdapterWrapper internal constructor(
    private val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    @Volatile
    private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    private val transferable: Boolean = false,
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    lifecycleDispatch: (() -> Unit) -> Unit = ThreadUtils::runOnMain,
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
) : AdViewWrapper {
    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")
    /**
     * Reports the gate's recorded start; load hands the gate's tryStart to the adapter through its
     * load params, so this reflects whether the adapter asked to start a request.
     */
    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart
    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null
    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null
    override val viewContext: Context?
        get() = loadedView?.context
    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")
    /**
     * A replay of 4 lets a subscriber that starts collecting late, such as the async waiter in
     * load, still receive recent events emitted before it subscribed.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(replay = 4)
    /**
     * Stays null until an adapter error arrives, then holds the latest enriched error, set just
     * after its Error event is emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()
    override val isDestroyed: Boolean get() = destroyed.get()
    /** Whether this wrapper may be transferred for reuse. */
    override val isTransferable: Boolean get() = transferable
    /**
     * Impression state is kept by the lifecycle tracker, not by this wrapper.
     */
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    override fun trackDestroyed(reason: String) =
        adLifecycleTracker.trackDestroyed(reason)
    override val currentAdSnapshot: CloudXAd
        get() = ad

    /**
     * Set by onAdLoaded and cleared on destroy; the view exists here before it is ever added to
     * the container.
     */
    @Volatile
    private var loadedView: View? = null
    /**
     * Non-null only while this wrapper has added the view to the container; suspend and destroy
     * clear it and remove the view.
     */
    @Volatile
    private var attachedView: View? = null
    /**
     * Records an attach request made before the view loaded; onAdLoaded replays it.
     */
    @Volatile
    private var pendingAttach = false
    /**
     * Runs lifecycle tasks in submission order through lifecycleDispatch, which is the main thread
     * by default; failures the executor reports are logged here.
     */
    private val lifecycleExecutor = SerialLifecycleExecutor(lifecycleDispatch) { error ->
        logger.e("Banner lifecycle task failed", error)
    }
    private val destroyed = AtomicBoolean(false)
    /**
     * Read and written only inside renderingStateLock.
     */
    private var suspended: Boolean = false

    private val renderingStateLock = Any()
    /** Monotonic generation used to ignore foreground visibility requests after suspend/destroy. */
    private var visibilityGeneration: Long = 0
    /**
     * A visibility request that arrived before attach, stamped with the generation at request
     * time; attach delivers it only if that generation is still current and rendering is not
     * suspended.
     */
    private var pendingVisibleGeneration: Long? = null

    /**
     * Computed on first access from the bid receive time, the ttl and the time provider.
     */
    override val deadline: BidDeadline by lazy {
        bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
    }

    /**
     * Set from uptimeMillis when the adapter reports a load; it stays 0 until then.
     */
    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null
    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    /**
     * Declared after the other fields, so the state the listener touches is already initialised if
     * the adapter calls back while it is being created.
     */
    private val bannerAdapter: CloudXAdViewAdapter = createBannerAdapter(createAdapterListener())

    /**
     * The event waiter is started before the adapter is asked to load, and the flow replays, so a
     * Load or Error emitted quickly is still seen.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Wait for either Load or Error event
        val eventDeferred = scope.async {
            // Wait for either Load or Error event
            event.first { it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error }
        }
        // Closes the gate if the caller's job is cancelled while waiting; the handle is disposed
        // in finally.
        val cancellationHandle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)

        return try {
            // Runs the adapter's load on the thread the adapter declares it requires.
            dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
                bannerAdapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }

            select {
                networkRequestStartGate.deniedStart.onAwait { it.toFailure() }
                eventDeferred.onAwait { event ->
                    when (event) {
                        is AdViewWrapperEvent.Error -> event.error.toFailure()
                        is AdViewWrapperEvent.Load -> event.ad.toSuccess()
                        else -> error("Unexpected ad-view load event: $event")
                    }
                }
            }
        } finally {
            cancellationHandle.dispose()
            // The gate is closed on every exit path: success, failure or cancellation.
            networkRequestStartGate.close()
        }
    }

    override fun rebindAdViewContainer(container: CXAdViewContainer) {
        // Only the reference changes; later onAdd and onRemove calls, including the removal in
        // destroy, go to the new container.
        adViewContainer = container
    }

    override fun attachToAdViewContainer() {
        // Without the foreground interface there is no visible callback to order against, so
        // attach runs directly on the caller's thread.
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            // Keep attach/visible/suspend/detach in one FIFO.
            lifecycleExecutor.execute(::attachToAdViewContainerOnMain)
        } else {
            attachToAdViewContainerOnMain()
        }
    }

    private fun attachToAdViewContainerOnMain() {
        if (destroyed.get()) return
        // No view yet: the request is remembered and replayed from onAdLoaded.
        val view = loadedView ?: run {
            pendingAttach = true
            return
        }
        // A second attach while the view is already attached does nothing.
        if (attachedView != null) return
        attachedView = view
        // Recheck after the retained assignment: this pair covers destroy scheduled on another
        // thread while we were choosing and adding the view.
        if (destroyed.get()) {
            attachedView = null
            return
        }
        adViewContainer.onAdd(view)
        // Destroy may have run while onAdd was adding the view, so the add is undone and the
        // adapter is not told.
        if (destroyed.get()) {
            attachedView = null
            adViewContainer.onRemove(view)
            return
        }
        try {
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (error: Exception) {
            logger.e("onAttachedToAdViewContainer failed", error)
        }
        // A queued visibility observed before the asynchronous load completed is delivered here.
        val notifyGeneration = synchronized(renderingStateLock) {
            val pending = pendingVisibleGeneration
            val deliverable = pending?.takeIf { !suspended && it == visibilityGeneration }
            pendingVisibleGeneration = null
            deliverable
        }
        if (notifyGeneration != null) {
            notifyVisibleInAdViewContainer(notifyGeneration)
        }
    }

    override fun onVisibleInAdViewContainer() {
        if (bannerAdapter !is CloudXAdViewForegroundListener) return
        // Snapshots the current generation; a request made while destroyed or suspended is ignored
        // at once.
        val generation = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) null else visibilityGeneration
        } ?: return
        lifecycleExecutor.execute {
            val shouldNotify = synchronized(renderingStateLock) {
                // Rechecked on the queue, because a suspend or destroy admitted earlier may have
                // moved the generation since the request was made.
                if (destroyed.get() || suspended || generation != visibilityGeneration) {
                    false
                } else if (attachedView == null) {
                    // Defer the adapter callback until the ordered attach transition so that
                    // attach always precedes visible.
                    pendingVisibleGeneration = generation
                    false
                } else {
                    pendingVisibleGeneration = null
                    true
                }
            }
            if (shouldNotify) notifyVisibleInAdViewContainer(generation)
        }
    }

    private fun notifyVisibleInAdViewContainer(generation: Long) {
        // A final check just before the adapter call, since suspend or destroy can commit on
        // another thread after the caller decided to notify; adapter exceptions are logged.
        val shouldNotify = synchronized(renderingStateLock) {
            !destroyed.get() && !suspended && generation == visibilityGeneration
        }
        if (shouldNotify) {
            try {
                (bannerAdapter as? CloudXAdViewForegroundListener)?.onVisibleInAdViewContainer()
            } catch (error: Exception) {
                logger.e("onVisibleInAdViewContainer failed", error)
            }
        }
    }

    override fun destroy() {
        // getAndSet lets exactly one caller run the teardown, even with concurrent destroy calls.
        if (!destroyed.getAndSet(true)) {
            // Close the start gate before tearing down the adapter.
            networkRequestStartGate.close()
            synchronized(renderingStateLock) {
                // Moving the generation invalidates every visibility request already queued or
                // pending.
                visibilityGeneration += 1
                pendingVisibleGeneration = null
            }
            // Cancelling the scope means later adapter callbacks that launch on it do not emit
            // events.
            scope.cancel()

            val teardown = {
                refreshSuspensionListener = null
                bannerAdapter.destroy()
                val view = attachedView
                attachedView = null
                loadedView = null
                if (view != null) adViewContainer.onRemove(view)
            }
            if (bannerAdapter is CloudXAdViewForegroundListener) {
                // The ordered queue serializes teardown after every attach/visible callback already
                // admitted and fences every transition admitted afterward.
                lifecycleExecutor.execute(teardown)
            } else {
                // Without the foreground interface the adapter is destroyed on the caller's
                // thread, and only the view removal is posted to the main thread.
                refreshSuspensionListener = null
                bannerAdapter.destroy()
                val view = attachedView
                attachedView = null
                loadedView = null
                if (view != null) ThreadUtils.runOnMain { adViewContainer.onRemove(view) }
            }
        }
    }

    override fun suspendRendering() {
        // The logical suspend is committed under the lock: a second suspend, or a suspend after
        // destroy, returns early, and the generation bump drops visibility requests made before
        // it.
        val shouldSuspend = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) {
                false
            } else {
                suspended = true
                visibilityGeneration += 1
                pendingVisibleGeneration = null
                true
            }
        }
        if (!shouldSuspend) return
        val transition = {
            val view = loadedView
            if (view != null) {
                (view as? WebView)?.onPause()
                // INVISIBLE is set only while the view is in a window; the WebView pause applies
                // either way.
                if (view.isAttachedToWindow) view.visibility = View.INVISIBLE
                // Detaching clears attachedView, so a later attach adds the view again.
                if (attachedView != null) {
                    // The generation bump above prevents later visibility requests from reopening it.
                    attachedView = null
                    adViewContainer.onRemove(view)
                }
            }
        }
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            // The commitment above owns the logical state; detaching the view and calling the
            // adapter are ordered instead of being guarded by a second, non-atomic state read.
            lifecycleExecutor.execute(transition)
        } else {
            ThreadUtils.runOnMain(transition)
        }
    }

    override fun resumeRendering() {
        val shouldResume = synchronized(renderingStateLock) {
            // Resume does not move the generation. For example, with the counter at 0, suspend
            // moves it to 1 and resume leaves it there: a visible request made after resume uses 1
            // and succeeds, while one queued at 0 before the suspend is dropped.
            if (destroyed.get() || !suspended) {
                false
            } else {
                // The generation changed at suspend and is retained for the next usable show.
                suspended = false
                true
            }
        }
        if (!shouldResume) return
        // Resume does not add the view back to the container; that waits for the next attach,
        // because suspend left attachedView null.
        val transition = {
            val view = loadedView
            if (view != null) {
                (view as? WebView)?.onResume()
                view.visibility = View.VISIBLE
            }
        }
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            lifecycleExecutor.execute(transition)
        } else {
            ThreadUtils.runOnMain(transition)
        }
    }

    /**
     * Stays null until the first impression, when it is derived from the merged extra info.
     */
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null
    /**
     * Adapter delivery metadata captured at load, merged into the extra info of later events.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Returns the bid's ad with any realized revenue from the impression; before an impression it
     * is built with null revenue.
     */
    fun deliveredAd(): CloudXAd = ad.withRealizedRevenue(realizedRevenue)

    /**
     * Combines the load-time metadata with the bundle of each later event.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener(): CloudXAdViewAdapterListener {
        return object : CloudXAdViewAdapterListener {
            @Volatile
            var loadDelivered = false
            override fun onAdLoaded(view: View, extraInfo: Bundle?) {
                if (destroyed.get()) return
                loadDelivered = true
                loadExtraInfo = copyExtraInfo(extraInfo)
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                loadedView = view
                // Destroy may have run between the first check and publishing the view; the view
                // is cleared only if no other view replaced it.
                if (destroyed.get()) {
                    if (loadedView === view) loadedView = null
                    return
                }
                // Pause the WebView if rendering was suspended before the load completed.
                scope.launch {
                    // A suspend committed before the load finished had no view to pause, so the
                    // WebView is paused here.
                    if (synchronized(renderingStateLock) { suspended }) {
                        (view as? WebView)?.onPause()
                    }
                    // A pending attach is replayed before Load is emitted; with a foreground
                    // adapter it is only queued at this point.
                    if (pendingAttach) {
                        pendingAttach = false
                        attachToAdViewContainer()
                    }
                    _event.emit(AdViewWrapperEvent.Load(ad))
                }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                // The adapter may call this off the main thread; the refresh listener and the
                // event are handled on the main thread.
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    // True asks the owner to stop refreshing while the ad is displayed.
                    refreshSuspensionListener?.invoke(true)
                    scope.launch {
                        _event.emit(AdViewWrapperEvent.Show(deliveredAd()))
                    }
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (!loadDelivered) {
                    // An impression before onAdLoaded is also reported through the tracker's
                    // before-load call, then counted normally.
                    adLifecycleTracker.trackImpressionBeforeLoad(ad.placement, customData)
                }
                val delivered = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(ad.placement, customData, delivered)
                // Revenue comes from the merged bundle; Impression and RevenuePaid carry the same
                // ad snapshot and are emitted in that order.
                realizedRevenue = delivered.toRealizedRevenue()
                val impressionAd = deliveredAd()
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Impression(impressionAd))
                    _event.emit(AdViewWrapperEvent.RevenuePaid(impressionAd))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(ad.placement, customData, effectiveExtraInfo(extraInfo))
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Click(deliveredAd()))
                }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                // See onAdDisplayed: normalise to the main thread before the pause flag / listener.
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    // False lets the owner resume refreshing once the ad is hidden.
                    refreshSuspensionListener?.invoke(false)
                    scope.launch {
                        _event.emit(AdViewWrapperEvent.Hide(deliveredAd()))
                    }
                }
            }

            override fun onAdExpanded(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Expanded(deliveredAd()))
                }
            }

            override fun onAdCollapsed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Collapsed(deliveredAd()))
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // The error gets a wire error code from the extra info, is tracked at once, and is
                // then emitted; a waiting load resolves to this failure.
                val enrichedError = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(enrichedError)
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Error(ad, enrichedError))
                    _lastErrorEvent.value = enrichedError
                }
            }
        }
    }
}

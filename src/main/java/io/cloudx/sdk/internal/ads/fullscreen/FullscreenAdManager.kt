/*
 * Runs one ad unit's full-screen load and show lifecycle for the interstitial, rewarded and
 * app-open formats. load serves a still-valid current ad; failing that, it tries a fill parked
 * with the per-ad-unit coordinator; failing that, it starts an auction under a concurrency token.
 * show hands the current ad to showAd in a launched job. Replacing or dropping the current ad
 * always goes through destroyCurrent, which may park an unseen transferable fill for the next
 * load. Per-ad flags, reset by installCurrent, keep hide, expiry and load telemetry to one report
 * each.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAdListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Loads and shows the full-screen ads of one ad unit for the interstitial, rewarded and app-open
 * managers. [adEventMapper] turns the wrapper's events into [FullscreenAdEvent]s; a null result
 * means the format handled the event itself.
 */
internal class FullscreenAdManager<W : FullscreenAdWrapper<E>, E>(
    loggerTag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val adEventMapper: E.() -> FullscreenAdEvent?,
    showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXDestroyable {

    // Cleared by destroy; callbacks read it at call time, so a null listener just drops the event.
    var listener: CloudXFullscreenAdListener? = null

    var revenueListener: CloudXAdRevenueListener? = null

    internal val logger = CXLogger.forAdUnit(loggerTag, adUnitId)

    // Looked up by ad unit id; it holds the parked fills and the concurrent-load slots used below.
    internal val coordinator: AdUnitCoordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    /**
     * Read per operation so live settings apply immediately; falls back to a fixed snapshot of the
     * constructor values. The same provider gates the coordinator's cache.
     */
    internal val liveSettingsReader: () -> AdUnitLiveSettings = liveSettings
        ?: AdUnitLiveSettings.fixed(cacheEnabledProvider, maxConcurrentLoads, preloadConfig, showConfirmationTimeoutMs)

    init {
        // The cache gate is derived from the live settings reader, so a change to cache enablement
        // applies on the coordinator's next check.
        coordinator.setCacheEnabledProvider(AdUnitLiveSettings.cacheGate(liveSettingsReader))
    }

    // Construction fails with IllegalStateException for a format that has no AdType.
    private val adType: AdType = checkNotNull(toAdTypeOrNull(adFormat))

    private val scope = ThreadUtils.createMainScope("FullscreenAdManager")

    // The ad that show uses and that load may serve again; it is set only by installCurrent and
    // cleared by destroyCurrent or a deposit.
    private var currentAd: LoadedAd<W>? = null

    /** True once the current ad was displayed or impressed; such an ad is never kept for reuse. */
    internal var showDisplayed = false

    /** Keeps onAdHidden to one call per ad. */
    internal var hideDelivered = false

    /** Keeps the current ad's expiry to one report. */
    private var expiryDelivered = false

    /** A load() asked for while a seen ad still shows; it runs once the show releases that ad. */
    private var loadAfterShow = false

    private var isDestroyed = false

    // Held while an auction runs; finished when that load job ends, when a newer load starts, or
    // on destroy.
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    // 0 means no load is being measured; recordMethodLoad takes the value and resets it.
    private val loadStartTimeMs = AtomicLong(0L)

    private var loadJob: Job? = null

    private var showJob: Job? = null

    // Uptime of the latest show call; recordMethodShow measures latency from it.
    private var showStartTimeMs = 0L

    // False when there is no current ad.
    fun isAdReady(): Boolean = currentAd?.wrapper?.isAdReady() == true

    /**
     * Publisher extras reach bid requests through the provider the manager factory was given, so
     * none are kept here.
     */
    fun setExtraParameter(key: String, value: Any?) {
        logger.d("setExtraParameter($key) ignored: extras are set on the ad object")
    }

    fun load() {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }

        // Keeps the earliest start time across repeated calls; recordMethodLoad resets it.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())

        // A second load during an auction is rejected and counted, not queued.
        if (loadJob?.isActive == true) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // A still-valid loaded ad is served again; a stale one is released before a new auction.
        currentAd?.let { preserved ->
            if (isStale(preserved)) {
                logger.i("Discarding stale loaded ad before reloading")
                // Expiry is reported only for an ad nobody saw; a stale ad may also be destroyed
                // or in error without being expired.
                if (!wasImpressed(preserved) && preserved.wrapper.isExpired()) {
                    reportExpiry(preserved.telemetry, TelemetryMetric.AdExpired.Source.StaleOnReload)
                }
                clearDedupForFill(preserved)
                // isStale fails the deposit check, so this ad is destroyed and not parked.
                destroyCurrent()
            } else if (wasImpressed(preserved)) {
                // An ad that was seen and is not stale is still on screen; destroyLastLoadedAd
                // runs the deferred load when the show releases it.
                logger.i("Ad is showing; loading once the show ends")
                loadAfterShow = true
                return
            } else {
                logger.w("Ad already loaded")
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadServedCached)
                recordMethodLoad(preserved.telemetry)
                // The same ad is reported loaded again without an auction; the callback is
                // launched in the scope rather than called inline.
                scope.launch { listener?.onAdLoaded(preserved.ad) }
                return
            }
        }

        // A token left from an earlier load is given back before a new one is taken.
        loadToken?.finish()
        loadToken = null

        // A fill parked for this ad unit (preloaded, or left by a destroyed manager) is tried
        // before a new auction.
        coordinator.adoptUncommitted(adType)?.let { entry ->
            @Suppress("UNCHECKED_CAST")
            val wrapper = entry.wrapper as? W
            val pastDeadline = wrapper?.isExpired() == true
            // A parked fill that is past its deadline, destroyed or carrying an error is
            // discarded, and the load goes on to a new auction.
            if (wrapper != null && (pastDeadline || wrapper.isDestroyed || wrapper.lastErrorEvent.value != null)) {
                // The reason string tells deadline expiry apart from other staleness in destroy
                // tracking.
                val reason = if (pastDeadline) "adopt_bid_expired" else "adopt_stale"
                logger.i("Adopted fill is stale ($reason) — discarding (auction=${entry.auctionId})")
                // Only deadline expiry is reported as AdExpired, measured against the entry's
                // heldSince mark.
                if (pastDeadline) {
                    trackExpiry(
                        entryTelemetry(entry, entry.heldSince),
                        TelemetryMetric.AdExpired.Source.AdoptionPastDeadline,
                        entry.adOrigin,
                    )
                }
                adLoader.clearAuctionDedup(entry.auctionId)
                // The preload commit is debited whenever a parked entry is discarded, but not when
                // it is adopted.
                coordinator.debitPreloadCommit(entry)
                wrapper.trackDestroyed(reason)
                wrapper.destroy()
            } else if (wrapper != null) {
                adLoader.clearAuctionDedup(entry.auctionId)
                // Any current ad is released before the adopted one is installed.
                destroyCurrent()
                // The telemetry gets a background mark taken now, so held time counts from
                // adoption rather than from parking.
                val ad = LoadedAd(
                    wrapper = wrapper,
                    ad = wrapper.currentAdSnapshot,
                    telemetry = entryTelemetry(entry, AppBackgroundLatch.mark()),
                    origin = entry.adOrigin,
                    winningBidderWireName = entry.winningBidderWireName,
                )
                installCurrent(ad)
                recordMethodLoad(ad.telemetry)
                // entry.source names where the parked fill came from, such as preserved or
                // preload.
                fillSourceNotifier.notifyLoadSuccess(adUnitId, entry.auctionId, entry.source)
                logger.i("Adopted preserved fill (auction=${entry.auctionId})")
                scope.launch { listener?.onAdLoaded(ad.ad) }
                // Adoption ends the load: no token is taken and no auction runs.
                return
            } else {
                coordinator.debitPreloadCommit(entry)
                logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                entry.wrapper.trackDestroyed("adopt_type_mismatch")
                entry.wrapper.destroy()
            }
        }

        logger.i("Loading ad")

        // Read before adLoader.load runs, so this is the previous auction's id.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        // The cap is read from live settings on every load.
        val cap = liveSettingsReader().maxConcurrentLoads
        // A null token means the cap is reached; the load fails inline and nothing is launched.
        val token = coordinator.tryBeginPublisherLoad(cap) ?: run {
            rejectLoadOverCap(cap)
            return
        }
        loadToken = token
        loadJob = scope.launch {
            try {
                // The earliest recorded start time is passed, so the load is measured from the
                // first load call.
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val loadedAd = result.value
                        // An ad whose bid expired during the load is never handed out.
                        if (loadedAd.wrapper.isExpired()) {
                            logger.w("Ad loaded past its bid deadline — failing the load")
                            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                                "Ad expired before the load completed",
                            )
                            trackExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline, loadedAd.origin)
                            adLoader.release(loadedAd)
                            // The previous auction's dedup is cleared on success and on this
                            // expiry, but not on a plain failure.
                            previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
                            recordMethodLoad(loadedAd.telemetry, error)
                            listener?.onAdLoadFailed(adUnitId, error)
                        } else {
                            previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
                            // The previous ad is released only once a replacement is ready; if
                            // unseen it may be parked.
                            destroyCurrent()
                            // Bidder wire name only applies to auction-won ads.
                            val bidder = if (loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
                                // Falls back to the loader's last auction snapshot when the loaded
                                // ad carries no bidder name.
                                loadedAd.winningBidderWireName ?: adLoader.lastAuctionSnapshot.winningBidderWireName
                            } else {
                                null
                            }
                            installCurrent(loadedAd.copy(winningBidderWireName = bidder))
                            coordinator.onPublisherLoadSuccess()
                            recordMethodLoad(loadedAd.telemetry)
                            // An empty auction id is sent when the loaded ad has no telemetry.
                            fillSourceNotifier.notifyLoadSuccess(
                                adUnitId,
                                loadedAd.telemetry?.auction?.auctionId.orEmpty(),
                                "auction",
                            )
                            listener?.onAdLoaded(loadedAd.ad)
                        }
                    }

                    is CXResult.Failure -> {
                        logger.e("Ad load failed: ${result.error.formattedMessage}", result.error.cause)
                        // Without telemetry the record still carries the duration and the error.
                        recordMethodLoad(error = result.error)
                        listener?.onAdLoadFailed(adUnitId, result.error)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported as a load failure; the finally
                // block still frees the token.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during ad load", e)
                val error = e.toCloudXError()
                recordMethodLoad(error = error)
                listener?.onAdLoadFailed(adUnitId, error)
            } finally {
                // Runs on success, failure and cancellation alike, so the slot is always given back.
                token.finish()
            }
        }
    }

    /**
     * Shows the loaded ad; the outcome reaches the listener as displayed and hidden, or as a
     * display failure.
     */
    fun show(activity: Activity, placement: String?, customData: String?) {
        if (isDestroyed) {
            logger.w("show() called after destroy()")
            return
        }
        // A second show while one is running only logs; the listener hears nothing.
        if (showJob?.isActive == true) {
            logger.w("Ad is already showing")
            return
        }
        val loadedAd = currentAd
        if (loadedAd == null) {
            // With no ad to report, the failure names a placeholder ad built from the format, ad
            // unit and placement.
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("show() called but no ad is loaded")
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error) }
            return
        }
        showStartTimeMs = timeProvider.uptimeMillis()
        // An expired ad is still passed on: its wrapper turns the show into an expiry error.
        showJob = scope.launch { showAd(loadedAd, placement, activity, customData) }
    }

    override fun destroy() {
        // Set first so a load() issued from a callback during teardown is rejected.
        isDestroyed = true
        // Dedup is cleared before destroyCurrent, even when the ad ends up parked.
        clearDedupForFill(currentAd)
        // An unseen, transferable fill may be parked here for a later load of this ad unit.
        destroyCurrent()
        listener = null
        revenueListener = null
        loadToken?.finish()
        scope.cancel()
    }

    /** Maps one event of the showing wrapper; null means it is not passed on. */
    @Suppress("UNCHECKED_CAST")
    internal fun tryHandleCurrentEvent(event: Any?): FullscreenAdEvent? = (event as E).adEventMapper()

    /**
     * Ends a show's measurement; a failed show also counts against the bidder whose creative did
     * not render.
     */
    internal fun recordMethodShow(
        telemetry: AdLoadTelemetry?,
        winningBidderWireName: String?,
        error: CloudXError? = null,
    ) {
        // Example: show called at uptime 10000 and confirmed at 10450 gives 450 ms.
        val latencyMs = timeProvider.uptimeMillis() - showStartTimeMs
        if (error == null) {
            logger.d("Show confirmed after ${latencyMs}ms (auction=${telemetry?.auction?.auctionId})")
            return
        }
        logger.w("Show failed after ${latencyMs}ms: ${error.formattedMessage}")
        // A render failure is charged only when the winning bidder is known.
        winningBidderWireName?.let { adLoader.recordBidderRenderFailure(it, error, latencyMs) }
    }

    internal fun recordAdapterVisible(telemetry: AdLoadTelemetry?) {
        logger.d("Ad visible (auction=${telemetry?.auction?.auctionId})")
    }

    internal fun recordAdapterClose(reason: String) {
        logger.d("Ad closed: $reason")
    }

    /** Releases the ad a show ended with; a shown ad is never kept for reuse. */
    internal fun destroyLastLoadedAd() {
        clearDedupForFill(currentAd)
        // With deposit off, the ad is destroyed even if it looks unseen.
        destroyCurrent(allowDeposit = false)
        // The deferred load runs only after currentAd is cleared, so it starts fresh instead of
        // being deferred again.
        if (loadAfterShow) {
            loadAfterShow = false
            load()
        }
    }

    /** Reports the current ad's expiry, once per ad. */
    internal fun reportExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        if (expiryDelivered) return
        expiryDelivered = true
        // With no current ad, the auction origin is assumed, so the report still goes through.
        trackExpiry(telemetry, source, currentAd?.origin ?: AdOrigin.CLOUDX_AUCTION)
    }

    // Expiry telemetry is only reported for auction-won fills.
    private fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source, origin: AdOrigin) {
        if (origin == AdOrigin.CLOUDX_AUCTION) {
            adLoader.trackExpiry(telemetry, source)
        }
    }

    // Rebuilds load telemetry from the payloads a parked entry stored.
    private fun entryTelemetry(entry: FillEntry, heldSince: BackgroundMark) =
        AdLoadTelemetry(
            entry.auctionContext, entry.auctionPayload, entry.bidPayload,
            entry.mediatorAttemptPayload, heldSince, entry.origin,
        )

    private fun installCurrent(loaded: LoadedAd<W>) {
        // Per-ad flags are reset so that the new ad gets its own display, hide and expiry reports.
        currentAd = loaded
        showDisplayed = false
        hideDelivered = false
        expiryDelivered = false
        installAdQualityRevoker(loaded)
    }

    /** Per-ad-unit in-flight cap exceeded — fail this load with [CloudXErrorCode.LOAD_REJECTED_CONCURRENCY]. */
    private fun rejectLoadOverCap(cap: Int) {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId.",
        )
        // A rejected load still ends the load measurement, with the error attached.
        recordMethodLoad(error = error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /** True once the wrapper or a show has seen the ad. */
    private fun wasImpressed(loadedAd: LoadedAd<W>): Boolean =
        loadedAd.wrapper.didFireImpression || showDisplayed

    /** Every signal that says "this ad can no longer be shown". */
    private fun isStale(loadedAd: LoadedAd<W>): Boolean =
        loadedAd.wrapper.isDestroyed ||
            loadedAd.wrapper.lastErrorEvent.value != null ||
            (loadedAd.wrapper.isExpired() && !wasImpressed(loadedAd))

    /**
     * Parks the loaded ad for adoption by the next load of this ad unit iff it was never shown, is
     * not stale and its wrapper is transferable. Returns true when deposited (the registry then
     * owns the wrapper).
     */
    private fun depositLoadedFillIfEligible(): Boolean {
        val loaded = currentAd ?: return false
        val wrapper = loaded.wrapper
        // A show in progress, a seen ad or a stale ad stays with this manager.
        if (showJob?.isActive == true || wasImpressed(loaded) || isStale(loaded)) return false
        if (!wrapper.isTransferable) return false
        // Without telemetry there is no auction context to store, so the ad is not parked.
        val telemetry = loaded.telemetry ?: return false
        // The registry TTL comes from the remaining bid lifetime; no deadline passes null.
        val ttl = FillTtl.of(wrapper.deadline?.remainingMs())
        val entry = FillEntry.Loaded(
            wrapper,
            telemetry.auction,
            telemetry.auctionPayload,
            wrapper.bidPayload,
            telemetry.auction.auctionId,
            timeProvider.elapsedRealtime(),
            ttl.ttlMs,
            null,
            bidDeadlineBinding = ttl.bidDeadlineBinding,
            winningBidderWireName = loaded.winningBidderWireName,
            mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
            origin = telemetry.origin,
            adType = adType,
            adOrigin = loaded.origin,
        )
        // A refused deposit leaves currentAd in place, so destroyCurrent goes on to destroy it.
        if (!coordinator.depositUncommitted(entry)) return false
        // Cleared so destroyCurrent does not destroy a wrapper the coordinator now holds.
        currentAd = null
        return true
    }

    /**
     * Releases the current ad, depositing it when allowed and eligible; otherwise reports an
     * unseen expiry and destroys it.
     */
    private fun destroyCurrent(allowDeposit: Boolean = true) {
        if (allowDeposit && depositLoadedFillIfEligible()) return
        val fill = currentAd ?: return
        if (!wasImpressed(fill) && fill.wrapper.isExpired()) {
            logger.i("Ad destroyed past its deadline having never been seen")
            reportExpiry(fill.telemetry, TelemetryMetric.AdExpired.Source.DestroyPastDeadline)
        }
        // The gate is told before the wrapper is destroyed.
        AdQualityGateHolder.notifyDestroyed(fill.wrapper)
        currentAd = null
        fill.wrapper.destroy()
    }

    /**
     * Clears the loader's auction dedup record for a discarded fill, falling back to the last
     * auction when the fill carries none.
     */
    private fun clearDedupForFill(loaded: LoadedAd<W>?) {
        if (loaded == null) return
        // Example: a fill without telemetry clears the dedup record of the last auction the loader
        // ran.
        val auctionId = loaded.telemetry?.auction?.auctionId
            ?: adLoader.lastAuctionSnapshot.context?.auctionId
        auctionId?.let { adLoader.clearAuctionDedup(it) }
    }

    /** Wires the main-thread ad-quality revoker so a flagged ad is torn down. */
    private fun installAdQualityRevoker(loaded: LoadedAd<W>) {
        // Without a gate, no revoker is installed.
        if (AdQualityGateHolder.get() == null) return
        loaded.wrapper.adQualityRevoker = {
            ThreadUtils.runOnMain {
                // Only the ad it was installed for is torn down, and never kept for adoption.
                if (currentAd === loaded) destroyCurrent(allowDeposit = false)
            }
        }
    }

    /**
     * Atomic getAndSet ensures at most one MethodLoad emission per load() call.
     */
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        // Example: start 5000 and now 5800 records 800 ms; a second call in the same load finds 0
        // and records nothing.
        val startMs = loadStartTimeMs.getAndSet(0L)
        if (startMs <= 0L) return
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.MethodLoad(
                durationMs = timeProvider.uptimeMillis() - startMs,
                auction = telemetry?.auction,
                auctionPayload = telemetry?.auctionPayload.orEmpty(),
                mediatorAttemptPayload = telemetry?.mediatorAttemptPayload.orEmpty(),
                error = error?.toTelemetryError(),
                noFillConfigPayload = error?.noFillConfigPayload,
            )
        )
    }

    companion object {
        /** Time a shown ad has to confirm its display before the show fails. */
        const val SHOW_CONFIRMATION_TIMEOUT_MS: Long = DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS.toLong()
    }
}

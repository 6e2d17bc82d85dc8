/*
 * Manages the single native ad fill that one ad unit's manager holds, from loading through
 * rendering to release. A call to load() first reuses or discards the ad it already holds. Next it
 * tries to adopt an uncommitted fill from the ad unit's shared coordinator, and only then starts a
 * fresh load through the ad loader under a coordinator token that enforces a concurrency cap. A
 * fill that becomes current gets an event observer, an expiration timer and a foreground observer.
 * Rendering copies the ad's assets into the publisher's view and registers clickable views.
 * Releasing an ad goes through destroyCurrent, which either deposits an unseen, usable fill back
 * to the coordinator or reports any missed expiry and destroys it.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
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
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Loads and renders native ads for a single ad unit. */
@Suppress("CallingCoroutineLifecycleApiFromFinalize")
internal class NativeManager(
    internal val adUnitId: String,
    internal val adLoader: AdLoader<NativeWrapper>,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val cacheEnabledProvider: () -> Boolean = { false },
    private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    private val maxConcurrentLoads: Int = 0,
    private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    private val liveSettings: (() -> AdUnitLiveSettings)? = null,
) : CloudXDestroyable {

    // Receives load, load-failure and expiry callbacks; destroy() sets it to null, so any callback
    // that fires afterwards reaches no one.
    public var nativeAdListener: CloudXNativeAdListener? = null

    // Set to null in destroy() together with nativeAdListener.
    public var revenueListener: CloudXAdRevenueListener? = null

    internal val logger = CXLogger.forAdUnit("NativeManager", adUnitId)

    // Obtained per ad unit id through AdUnitCoordinators.forAdUnit. It holds uncommitted fills
    // that load() can adopt and destroyCurrent() can deposit, and it issues the load tokens that
    // enforce the concurrent-load cap.
    internal val coordinator: AdUnitCoordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    // Runs every load, observer, timer and listener-delivery coroutine of this manager; destroy()
    // cancels it, which ends all of them together.
    private val scope = ThreadUtils.createMainScope("NativeManager")

    /**
     * Read per operation so live settings apply immediately; falls back to a fixed snapshot of the constructor
     * values. The same provider gates the coordinator's cache.
     */
    internal val liveSettingsReader: () -> AdUnitLiveSettings = liveSettings
        ?: AdUnitLiveSettings.fixed(cacheEnabledProvider, maxConcurrentLoads, preloadConfig, 0L)

    init {
        // Installed at construction so that the coordinator's cache gate reads the same settings
        // source that load() uses for the concurrency cap.
        coordinator.setCacheEnabledProvider(AdUnitLiveSettings.cacheGate(liveSettingsReader))
    }

    // The one fill this manager owns. It is null when nothing is loaded, after detachCurrent(), or
    // once depositLoadedFillIfEligible handed the fill to the coordinator.
    internal var currentAd: LoadedAd<out NativeWrapper>? = null

    /** Wire name of the bidder whose bid won the auction for the currently loaded ad. */
    private var currentBidderWireName: String? = null

    // Collects wrapper events for currentAd; observeEvents replaces it and detachCurrent cancels
    // it.
    private var eventObserverJob: Job? = null

    /** Deadline for the loaded ad. */
    internal var expirationDeadline: BidDeadline? = null

    // Waits for expirationDeadline to elapse; it is null while paused by backgrounding, and
    // resumeExpirationTimer relaunches it.
    internal var expirationJob: Job? = null

    /** Per-ad dedup flags for expiry and close delivery. */
    internal var expiryDelivered = false

    // Marks that a close was delivered for the current ad; isStale treats that as unusable.
    // armExpiration and detachCurrent reset it for each new fill.
    internal var closeDelivered = false

    // Impression recorded by this manager for the current ad; observeEvents resets it for each
    // newly observed ad, and wasImpressed ORs it with the wrapper's own flag.
    internal var currentImpressionFired = false

    /** Foreground observation used to pause/resume this manager's expiration timer. */
    private var foregroundObserverJob: Job? = null

    // Once set, load() returns immediately and finalize() logs nothing; nothing resets it.
    private var isDestroyed = false

    // Token from tryBeginPublisherLoad for the current fresh load. It is finished in the load
    // coroutine's finally block, before a later load path begins, and in destroy().
    private var loadToken: AdUnitCoordinator.LoadToken? = null

    // Uptime at which the pending load() call began, or 0 when no MethodLoad metric is pending.
    // The compareAndSet in load() keeps the earliest start, and recordMethodLoad consumes the
    // value with getAndSet.
    private val loadStartTimeMs = AtomicLong(0L)

    // Coroutine of the in-flight fresh load; while it is active, further load() calls are
    // rejected.
    internal var loadJob: Job? = null

    public fun load(adView: CloudXNativeAdView?) {
        if (isDestroyed) {
            logger.w("load() called after destroy()")
            return
        }

        // Only the first call since the last recorded metric stores a start. For example, a call
        // at uptime 1000 stores 1000, and a second call at 1200 while the metric is still pending
        // leaves 1000, so the duration is measured from the earliest call.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())

        // This rejection records no MethodLoad, so the start time stays pending for the in-flight
        // load's own metric.
        if (loadJob?.isActive == true) {
            logger.w("Ad already loading")
            TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // An ad already held is either discarded when stale, after which load continues to
        // adoption or a fresh load, or served again without a new auction.
        currentAd?.let { preserved ->
            if (isStale(preserved)) {
                logger.i("Discarding stale loaded ad before reloading")
                // Expiry is reported only for a stale ad that nobody saw, that has not already had
                // expiry reported, and that the partner did not close, so a viewed or closed ad is
                // never counted as expired.
                if (!wasImpressed(preserved) && !expiryDelivered && !preserved.wrapper.isPartnerClosed) {
                    expiryDelivered = true
                    logger.i("Stale native ad discarded on reload")
                    reportExpiry(preserved.telemetry, TelemetryMetric.AdExpired.Source.StaleOnReload, preserved.origin)
                }
                // Stale fills fail depositLoadedFillIfEligible, so destroyCurrent here always
                // destroys the wrapper rather than handing it to the coordinator.
                clearDedupForFill(preserved)
                destroyCurrent()
            } else {
                logger.w("Ad already loaded")
                TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadServedCached)
                if (adView != null) {
                    // If rendering the cached ad into the given view fails, the ad is destroyed
                    // and the caller gets onNativeAdLoadFailed instead of onNativeAdLoaded.
                    renderIntoView(preserved.wrapper, adView)?.let { failure ->
                        failRenderedLoad(failure, failingLoadJob = null)
                        return
                    }
                }
                recordMethodLoad(preserved.telemetry)
                scope.launch {
                    // Delivered on the main scope.
                    nativeAdListener?.onNativeAdLoaded(adView, preserved.ad)
                }
                return
            }
        }

        // A leftover token is finished and dropped before either adoption or a fresh load begins.
        loadToken?.finish()
        loadToken = null

        // Before any new auction, the load tries to take an uncommitted native fill that the
        // coordinator holds for this ad unit.
        coordinator.adoptUncommitted(AdType.Native)?.let { entry ->
            val wrapper = entry.wrapper as? NativeAdapterWrapper
            // Four signals mark the adopted fill as stale: bid deadline passed, partner closed,
            // partner expired, or the native ad itself expired.
            val pastDeadline = wrapper?.deadline?.isExpired() == true
            val stale = pastDeadline || wrapper?.isPartnerClosed == true || wrapper?.isPartnerExpired == true ||
                    wrapper?.loadedNativeAd?.isExpired() == true
            if (wrapper != null && stale) {
                // For example, a wrapper whose bid deadline has passed is destroyed with
                // "adopt_bid_expired", while a closed wrapper whose deadline is still ahead is
                // destroyed with "adopt_stale".
                val reason = if (pastDeadline) "adopt_bid_expired" else "adopt_stale"
                logger.i("Adopted fill is stale ($reason) — discarding (auction=${entry.auctionId})")
                if (wrapper.isPartnerClosed) {
                    // Suppress duplicate expiry after close.
                } else {
                    // The telemetry is rebuilt from the entry's stored fields, and it keeps the
                    // entry's original heldSince.
                    reportExpiry(
                        AdLoadTelemetry(entry.auctionContext, entry.auctionPayload, entry.bidPayload, entry.mediatorAttemptPayload, entry.heldSince, entry.origin),
                        TelemetryMetric.AdExpired.Source.AdoptionPastDeadline,
                        AdOrigin.CLOUDX_AUCTION,
                    )
                }
                // A discarded stale fill is cleared from dedup, debited from the preload commit
                // and destroyed; execution then falls through to a fresh load.
                adLoader.clearAuctionDedup(entry.auctionId)
                coordinator.debitPreloadCommit(entry)
                wrapper.trackDestroyed(reason)
                wrapper.destroy()
            } else if (wrapper != null) {
                adLoader.clearAuctionDedup(entry.auctionId)
                // Whatever fill is current is released (deposited or destroyed) before the adopted
                // one replaces it.
                destroyCurrent()
                // Unlike the expiry report above, this telemetry takes a fresh AppBackgroundLatch
                // mark rather than the entry's heldSince.
                val ad = LoadedAd(
                    wrapper = wrapper, ad = wrapper.currentAdSnapshot,
                    telemetry = AdLoadTelemetry(
                        entry.auctionContext, entry.auctionPayload, entry.bidPayload,
                        entry.mediatorAttemptPayload, AppBackgroundLatch.mark(), entry.origin,
                    ),
                    origin = AdOrigin.CLOUDX_AUCTION,
                )
                currentAd = ad
                // The adopted ad is wired in the same order as a fresh load, but observeEvents
                // gets no owning job because no load coroutine exists here.
                installAdQualityRevoker(ad)
                observeEvents(ad, null, entry.winningBidderWireName)
                armExpiration(ad)
                observeForegroundState(ad)
                if (adView != null) {
                    renderIntoView(wrapper, adView)?.let { failure ->
                        failRenderedLoad(failure, failingLoadJob = null)
                        loadStartTimeMs.set(0L)
                        return
                    }
                }
                recordMethodLoad(ad.telemetry)
                // Adopted fills report the entry's own source, whereas fresh loads report
                // "auction".
                fillSourceNotifier.notifyLoadSuccess(adUnitId, entry.auctionId, entry.source)
                logger.i("Adopted preserved fill (auction=${entry.auctionId})")
                scope.launch { nativeAdListener?.onNativeAdLoaded(adView, ad.ad) }
                return
            } else {
                // A wrapper that is not a NativeAdapterWrapper cannot be used, so it is debited
                // and destroyed and the load continues to a fresh auction.
                coordinator.debitPreloadCommit(entry)
                logger.e("Adopted fill wrapper type mismatch for $adUnitId — destroying orphan")
                entry.wrapper.trackDestroyed("adopt_type_mismatch")
                entry.wrapper.destroy()
            }
        }

        logger.i("Loading native ad")

        // Captured before the new auction starts so that the previous auction's dedup record can
        // be cleared once the new result is known.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId
        // Read live on each load, so a changed cap applies to the very next call.
        val cap = liveSettingsReader().maxConcurrentLoads
        // A null token means the ad unit is at its cap; the load then fails synchronously and no
        // coroutine is launched.
        val token = coordinator.tryBeginPublisherLoad(cap) ?: run {
            rejectLoadOverCap(cap)
            return
        }
        loadToken = token
        loadJob = scope.launch {
            // Passed on so that observeEvents knows its owner and failRenderedLoad clears loadJob
            // only while it still refers to this coroutine.
            val owningJob = coroutineContext[Job]
            try {
                // The loader receives the earliest start time recorded by load().
                when (val result = adLoader.load(loadStartTimeMs.get())) {
                    is CXResult.Success -> {
                        val loadedAd = result.value

                        // Past-deadline load: fail + recycle rather than hand out stale ads.
                        val pastDeadline = loadedAd.wrapper.deadline?.isExpired() == true
                        // A fill that arrives after its bid deadline is released through the
                        // loader and never becomes currentAd, so any ad held before stays as it
                        // was.
                        if (pastDeadline) {
                            logger.w("Native ad loaded past its bid deadline — failing the load")
                            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                                "Ad expired before the load completed",
                            )
                            reportExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline, loadedAd.origin)
                            adLoader.release(loadedAd)
                            previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
                            recordMethodLoad(loadedAd.telemetry, error)
                            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
                        } else {
                            // Clear prior-auction dedup before destroyCurrent.
                            previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
                            // The previous fill is released only now, on a usable result; a failed
                            // load leaves currentAd untouched.
                            destroyCurrent()
                            currentAd = loadedAd
                            installAdQualityRevoker(loadedAd)
                            // Bidder wire name only applies to auction-won ads.
                            val terminalBidder =
                                if (loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
                                    loadedAd.winningBidderWireName ?: adLoader.lastAuctionSnapshot.winningBidderWireName
                                } else {
                                    null
                                }
                            observeEvents(loadedAd, owningJob, terminalBidder)
                            armExpiration(loadedAd)
                            observeForegroundState(loadedAd)
                            // With no adView, the load succeeds without rendering, and the
                            // publisher calls render() later.
                            val renderFailure = adView?.let { renderIntoView(loadedAd.wrapper, it) }
                            if (renderFailure != null) {
                                // Returning skips onPublisherLoadSuccess and the success metric;
                                // the finally block still finishes the token.
                                failRenderedLoad(renderFailure, failingLoadJob = owningJob)
                                return@launch
                            }

                            // Reached only after any rendering has succeeded.
                            coordinator.onPublisherLoadSuccess()

                            recordMethodLoad(loadedAd.telemetry)
                            fillSourceNotifier.notifyLoadSuccess(
                                adUnitId = adUnitId,
                                auctionId = loadedAd.telemetry?.auction?.auctionId.orEmpty(),
                                fillSource = "auction",
                            )
                            nativeAdListener?.onNativeAdLoaded(adView, loadedAd.ad)
                        }
                    }

                    is CXResult.Failure -> {
                        // currentAd is not changed on failure.
                        logger.e("Native ad load failed: ${result.error.formattedMessage}", result.error.cause)
                        recordMethodLoad(error = result.error)
                        nativeAdListener?.onNativeAdLoadFailed(adUnitId, result.error)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example from destroy() cancelling the scope,
                // is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                logger.e("Unexpected error during native ad load", e)
                val error = e.toCloudXError()
                recordMethodLoad(error = error)
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
            } finally {
                // Runs on success, failure, unexpected error and cancellation alike.
                loadToken?.finish()
            }
        }
    }

    /** Per-ad-unit in-flight cap exceeded — fail this load with [CloudXErrorCode.LOAD_REJECTED_CONCURRENCY]. */
    private fun rejectLoadOverCap(cap: Int) {
        logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
        // Tracked as a separate metric from LoadRejectedInflight, which counts calls made while
        // this manager's own load is still running.
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadRejectedConcurrency)
        val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
            "Concurrent ad load limit reached for ad unit $adUnitId.",
        )
        recordMethodLoad(error = error)
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
    }

    // Renders only the currently loaded ad. Every failure here is only logged and produces no
    // listener callback, apart from the expiry callback when the ad is stale.
    public fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
        val currentLoadedAd = currentAd
        if (currentLoadedAd == null) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError("render() called but no ad is loaded")
            logger.e(error.formattedMessage)
            return
        }
        // Identity check by ad unit, network and revenue.
        val sameIdentity = ad.adUnitId == currentLoadedAd.ad.adUnitId &&
                ad.networkName == currentLoadedAd.ad.networkName &&
                ad.revenue == currentLoadedAd.ad.revenue
        // For example, an ad object from an earlier load with the same unit and network but a
        // different revenue fails this check.
        if (!sameIdentity) {
            val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
                "render() called with a stale or mismatched ad object",
            )
            logger.e(error.formattedMessage)
            return
        }
        // A stale ad is not rendered; fireExpired delivers onNativeAdExpired at most once, and not
        // at all when the ad was impressed or closed.
        if (isStale(currentLoadedAd)) {
            val error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Native ad is expired and cannot be rendered")
            logger.e(error.formattedMessage)
            fireExpired(currentLoadedAd)
            return
        }
        // Unlike a render failure during load, the ad stays loaded here; the view is cleared only
        // if it still shows this ad.
        renderIntoView(currentLoadedAd.wrapper, adView)?.let { failure ->
            logger.e(failure.error.formattedMessage)
            failure.nativeAd?.let { clearRenderedAssetsIfOwned(failure.adView, it) }
        }
    }

    // Matches only by ad unit id, and every ad from this manager has its ad unit, so any such ad
    // releases the current fill, which may be deposited.
    public fun destroyAd(ad: CloudXAd) {
        currentAd?.let { currentLoadedAd ->
            if (currentLoadedAd.ad.adUnitId == ad.adUnitId) {
                clearDedupForFill(currentLoadedAd)
                destroyCurrent()
            }
        }
    }

    // isDestroyed is set first so that a later load() returns. destroyCurrent may still deposit an
    // eligible fill, and cancelling the scope ends observers and any in-flight load.
    override fun destroy() {
        isDestroyed = true
        clearDedupForFill(currentAd)
        destroyCurrent()
        nativeAdListener = null
        revenueListener = null
        loadToken?.finish()
        scope.cancel()
    }

    @Suppress("ProtectedInFinal")
    protected fun finalize() {
        // Only logs a warning; it releases nothing.
        if (!isDestroyed) {
            CXLogger.w("NativeManager", "NativeManager for $adUnitId was garbage-collected without destroy() being called. Always call destroy() to release ad resources.")
        }
    }

    /** True once the wrapper or this manager has seen an impression. */
    private fun wasImpressed(loadedAd: LoadedAd<out NativeWrapper>): Boolean =
        loadedAd.wrapper.didFireImpression || currentImpressionFired

    /** Inspects every signal that says "this ad is no longer usable". */
    private fun isStale(loadedAd: LoadedAd<out NativeWrapper>): Boolean =
        loadedAd.wrapper.loadedNativeAd?.isExpired() == true ||
                loadedAd.wrapper.isPartnerExpired ||
                loadedAd.wrapper.isPartnerClosed ||
                closeDelivered ||
                (loadedAd.wrapper.deadline?.isExpired() == true && !wasImpressed(loadedAd))

    /**
     * Populate and bind a ready view; returns a failure when the wrapper has no renderable asset bundle or the SDK rejects the view.
     */
    private fun renderIntoView(wrapper: NativeWrapper, adView: CloudXNativeAdView): NativeRenderFailure? {
        // A missing native ad yields a failure with no nativeAd, so callers skip clearing the
        // view.
        val nativeAd = wrapper.loadedNativeAd
            ?: return NativeRenderFailure(
                error = CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                    "Cannot render: native ad assets not available",
                ),
                adView = adView,
                nativeAd = null,
            )
        // Assets are written before prepareForInteraction, so a rejected view is already filled;
        // clearRenderedAssetsIfOwned undoes that.
        populateViewWithAssets(adView, nativeAd)
        // A null return means success.
        return if (nativeAd.prepareForInteraction(buildClickableViews(adView), adView)) {
            null
        } else {
            NativeRenderFailure(
                error = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    "Cannot render: native ad failed to register for interaction",
                ),
                adView = adView,
                nativeAd = nativeAd,
            )
        }
    }

    // Shared by the cached, adopted and fresh load paths when rendering fails, and it turns that
    // failure into a load failure.
    private fun failRenderedLoad(failure: NativeRenderFailure, failingLoadJob: Job?) {
        logger.e(failure.error.formattedMessage)
        recordMethodLoad(error = failure.error)

        // Order matters: dedup is cleared while currentAd is still set, detachCurrent cancels its
        // jobs without any deposit, the view is cleared, and only then is the wrapper destroyed.
        clearDedupForFill(currentAd)
        val wrapper = detachCurrent()
        failure.nativeAd?.let { clearRenderedAssetsIfOwned(failure.adView, it) }
        wrapper?.destroy()
        // The failing coroutine is still active at this point, so clearing loadJob lets a load()
        // issued from onNativeAdLoadFailed proceed instead of being rejected as in flight.
        if (failingLoadJob != null && loadJob === failingLoadJob) {
            loadJob = null
        }
        nativeAdListener?.onNativeAdLoadFailed(adUnitId, failure.error)
    }

    private fun clearRenderedAssetsIfOwned(adView: CloudXNativeAdView, failedNativeAd: CloudXNativeAd) {
        // If the view has since been filled by another ad, it is left alone.
        if (adView.renderedNativeAd !== failedNativeAd) return

        adView.titleView?.text = null
        adView.bodyView?.text = null
        adView.advertiserView?.text = null
        (adView.callToActionView as? TextView)?.text = null
        adView.callToActionView?.visibility = View.GONE

        adView.iconView?.setImageDrawable(null)
        adView.iconView?.visibility = View.GONE

        adView.mediaContentViewGroup?.let { container ->
            container.removeAllViews()
            container.visibility = View.GONE
        }

        adView.optionsContentViewGroup?.let { container ->
            container.removeAllViews()
            container.visibility = View.GONE
        }

        adView.starRatingContentViewGroup?.let { container ->
            container.removeAllViews()
            container.visibility = View.GONE
        }

        // Clears the marker so that later failure clean-ups treat the view as unowned.
        adView.renderedNativeAd = null
    }

    private fun populateViewWithAssets(adView: CloudXNativeAdView, nativeAd: CloudXNativeAd) {
        // Missing text assets become empty strings, so text left over from an earlier ad never
        // remains.
        adView.titleView?.text = nativeAd.title ?: ""
        adView.bodyView?.text = nativeAd.body ?: ""
        adView.advertiserView?.text = nativeAd.advertiser ?: ""
        (adView.callToActionView as? TextView)?.text = nativeAd.callToAction ?: ""
        // The call-to-action is hidden when the ad has none, even though its text is set to empty.
        adView.callToActionView?.visibility =
            if (nativeAd.callToAction != null) View.VISIBLE else View.GONE

        // When the icon cannot be bound, hide the view rather than rendering an empty image view.
        if (NativeImageAssetBinder.bind(adView.iconView, nativeAd.icon)) {
            // Visible only when NativeImageAssetBinder.bind reports success.
            adView.iconView?.visibility = View.VISIBLE
        } else {
            adView.iconView?.visibility = View.GONE
        }

        nativeAd.mediaView?.let { mediaView ->
            adView.mediaContentViewGroup?.let { mvContainer ->
                mvContainer.removeAllViews()
                (mediaView.parent as? ViewGroup)?.removeView(mediaView)
                // The view is first removed from any previous parent, because an Android View with
                // a parent cannot be added to another ViewGroup.
                mvContainer.addView(mediaView)
                mvContainer.visibility = View.VISIBLE
            }
        } ?: run {
            // No new mediaView — clear out any prior binding so re-renders don't stack stale media views.
            adView.mediaContentViewGroup?.let { mvContainer ->
                mvContainer.removeAllViews()
                mvContainer.visibility = View.GONE
            }
        }

        // AdOptionsView (AdChoices), when the wrapper provides one — attached on the same mediaView pattern.
        nativeAd.optionsView?.let { optionsView ->
            adView.optionsContentViewGroup?.let { ovContainer ->
                ovContainer.removeAllViews()
                (optionsView.parent as? ViewGroup)?.removeView(optionsView)
                // Follows the same detach-then-attach pattern as the media view, and clears the
                // container when no options view exists.
                ovContainer.addView(optionsView)
                ovContainer.visibility = View.VISIBLE
            }
        } ?: run {
            adView.optionsContentViewGroup?.let { ovContainer ->
                ovContainer.removeAllViews()
                ovContainer.visibility = View.GONE
            }
        }

        // Shows a read-only small RatingBar only for ratings of at least MIN_VISIBLE_STAR_RATING.
        // For example, 4.5 shows 4.5 of 5 stars, while 2.9 or a null rating hides the container.
        nativeAd.starRating?.takeIf { it >= MIN_VISIBLE_STAR_RATING }?.let { rating ->
            adView.starRatingContentViewGroup?.let { container ->
                container.removeAllViews()
                val ratingBar = RatingBar(container.context, null, android.R.attr.ratingBarStyleSmall).apply {
                    numStars = 5
                    this.rating = rating.toFloat()
                    setIsIndicator(true)
                }
                container.addView(ratingBar)
                container.visibility = View.VISIBLE
                adView.renderedNativeAd = nativeAd
                // The early return skips the hiding block below, so renderedNativeAd is set just
                // before it on this path.
                return
            }
        }
        adView.starRatingContentViewGroup?.let { container ->
            container.removeAllViews()
            container.visibility = View.GONE
        }
        // Marks the view as showing this ad, for use by clearRenderedAssetsIfOwned.
        adView.renderedNativeAd = nativeAd
    }

    /**
     * Tappable surfaces handed to `prepareForInteraction`.
     */
    private fun buildClickableViews(adView: CloudXNativeAdView): List<View> = listOfNotNull(
        adView.callToActionView,
        adView.titleView,
        adView.bodyView,
        adView.iconView,
        adView.mediaContentViewGroup,
        adView.advertiserView,
    )

    /**
     * Atomic getAndSet ensures at most one MethodLoad emission per load() call.
     */
    private fun recordMethodLoad(telemetry: AdLoadTelemetry? = null, error: CloudXError? = null) {
        // The value is consumed so that later calls in the same load find 0 and return. For
        // example, a start of 1000 and a current uptime of 1350 give a duration of 350 ms.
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

    // Each ad gets a fresh observer: the old one is cancelled and currentImpressionFired is reset
    // before observing begins through the overload that takes the wrapper and this manager.
    private fun observeEvents(loadedAd: LoadedAd<out NativeWrapper>, ownerJob: Job?, bidderWireName: String?) {
        val wrapper = loadedAd.wrapper
        // Set before launch so the bidder is known as soon as events can arrive.
        currentBidderWireName = bidderWireName
        eventObserverJob?.cancel()
        currentImpressionFired = false
        eventObserverJob = scope.launch {
            observeEvents(wrapper, this@NativeManager, loadedAd, bidderWireName, ownerJob)
        }
    }


    // Each fill starts with its own deadline and cleared expiry and close flags.
    private fun armExpiration(loadedAd: LoadedAd<out NativeWrapper>) {
        expirationJob?.cancel()
        expirationDeadline = loadedAd.wrapper.deadline
        expiryDelivered = false
        closeDelivered = false
        scheduleExpiration(loadedAd)
    }


    private fun scheduleExpiration(loadedAd: LoadedAd<out NativeWrapper>) {
        // A fill without a deadline gets no timer.
        val localDeadline = expirationDeadline ?: return
        expirationJob = scope.launch {
            // Cancellation on detach ends the wait.
            scheduleExpiration(localDeadline, this@NativeManager, loadedAd)
        }
    }


    // Whichever branch runs, expiryDelivered ends up true, so expiry fires at most once per fill.
    // The listener is called only for an ad that was neither closed nor impressed.
    internal fun fireExpired(loadedAd: LoadedAd<out NativeWrapper>) {
        if (expiryDelivered) return
        if (loadedAd.wrapper.isPartnerClosed) {
            expiryDelivered = true
            return
        }
        if (wasImpressed(loadedAd)) {
            expiryDelivered = true
            return
        }
        expiryDelivered = true
        logger.i("Native ad expired")
        reportExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.TimerElapsed, loadedAd.origin)
        nativeAdListener?.onNativeAdExpired(loadedAd.ad)
    }

    // Expiry telemetry is only reported for auction-won fills.
    private fun reportExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
        origin: AdOrigin,
    ) {
        // Fills of any other origin produce no expiry telemetry, though the listener callback in
        // fireExpired still runs.
        if (origin == AdOrigin.CLOUDX_AUCTION) {
            adLoader.trackExpiry(telemetry, source)
        }
    }


    /**
     * Cancels the expiration job without firing expiry; no-op if it is not active.
     */
    internal fun pauseExpirationTimer() {
        // expirationDeadline is kept so that resumeExpirationTimer can compute the remaining time.
        val job = expirationJob ?: return
        if (!job.isActive) return
        job.cancel()
        expirationJob = null
        logger.d("Expiration timer paused (app backgrounded)")
    }


    /**
     * Re-arms the expiration timer for the remaining lifetime, or expires immediately if the deadline passed while
     * backgrounded.
     */
    internal fun resumeExpirationTimer(loadedAd: LoadedAd<out NativeWrapper>) {
        // Returns when nothing is loaded or the deadline was already cleared.
        val localDeadline = expirationDeadline ?: return
        if (localDeadline.isExpired()) {
            logger.i("Native ad expired while backgrounded")
            // Cleared so that a later resume does not fire expiry a second time.
            expirationDeadline = null
            fireExpired(loadedAd)
            return
        }
        scheduleExpiration(loadedAd)
        // Integer division: 45 000 ms logs as 45s, and 1 999 ms as 1s.
        logger.d("Expiration timer resumed — ${localDeadline.remainingMs() / 1000}s remaining")
    }


    // Each fill gets a fresh collector over the app lifecycle flow, bound to this manager and that
    // ad.
    private fun observeForegroundState(loadedAd: LoadedAd<out NativeWrapper>) {
        foregroundObserverJob?.cancel()
        foregroundObserverJob = scope.launch {
            // Pause expiration while backgrounded; resume on return to foreground.
            appLifecycleEvents.collect(NativeManagerObserveForegroundStateCollector(this@NativeManager, loadedAd))
        }
    }


    // Resets all per-ad state and returns the wrapper without destroying it, leaving the caller to
    // choose between destroy and hand-off.
    internal fun detachCurrent(): NativeWrapper? {
        eventObserverJob?.cancel()
        eventObserverJob = null
        expirationJob?.cancel()
        expirationJob = null
        foregroundObserverJob?.cancel()
        foregroundObserverJob = null
        expirationDeadline = null
        expiryDelivered = false
        closeDelivered = false
        val detached = currentAd?.wrapper
        // The ad-quality gate is told before the reference is dropped; when currentAd is null,
        // nothing is reported.
        detached?.let { AdQualityGateHolder.notifyDestroyed(it) }
        currentAd = null
        currentBidderWireName = null
        return detached
    }

    /**
     * Deposit the loaded ad for auction-keyed adoption iff it is not impressed, not stale, and its
     * wrapper is transferable + alive. Returns `true` when deposited (ownership moves to the registry — detach,
     * never destroy); `false` leaves `currentAd` untouched for the caller to destroy.
     */
    private fun depositLoadedFillIfEligible(): Boolean {
        val loaded = currentAd ?: return false
        val wrapper = loaded.wrapper
        // Impressed or stale fills are never offered to the coordinator.
        if (wasImpressed(loaded) || isStale(loaded)) {
            return false
        }
        if (!wrapper.isTransferable || wrapper.isDestroyed) {
            return false
        }
        // A wrapper that has already recorded an error event is not deposited.
        if (wrapper.lastErrorEvent.value != null) {
            // Do not deposit an already-failed wrapper.
            return false
        }
        // The TTL is derived from the remaining deadline; a null deadline passes null to
        // FillTtl.of.
        val ttl = FillTtl.of(wrapper.deadline?.remainingMs())
        // A fill without telemetry has no auction to key it by, so it is not deposited.
        val entry = loaded.telemetry?.let { telemetry ->
            FillEntry.Loaded(
                wrapper,
                telemetry.auction,
                telemetry.auctionPayload,
                wrapper.bidPayload,
                telemetry.auction.auctionId,
                timeProvider.elapsedRealtime(),
                ttl.ttlMs,
                null,
                bidDeadlineBinding = ttl.bidDeadlineBinding,
                winningBidderWireName = currentBidderWireName,
                mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                origin = telemetry.origin,
                adType = AdType.Native,
            )
        } ?: return false
        // The coordinator may refuse the entry, in which case currentAd stays set for the caller
        // to destroy.
        if (coordinator.depositUncommitted(entry)) {
            // The registry now owns the wrapper — detach WITHOUT destroying.
            currentAd = null
            currentBidderWireName = null
            return true
        }
        return false
    }

    /**
     * Clears the adLoader auction dedup record for a discarded fill, falling back to the last auction snapshot
     * when the fill carries no auction.
     */
    internal fun clearDedupForFill(loaded: LoadedAd<out NativeWrapper>?) {
        // A null fill is a no-op.
        if (loaded == null) return
        // Fills without an auction in their telemetry fall back to the loader's last auction
        // snapshot.
        val auctionId = loaded.telemetry?.auction?.auctionId
            ?: adLoader.lastAuctionSnapshot.context?.auctionId
        auctionId?.let { adLoader.clearAuctionDedup(it) }
    }

    /** Wires the main-thread ad-quality revoker so a flagged ad is torn down. */
    private fun installAdQualityRevoker(loaded: LoadedAd<out NativeWrapper>) {
        // Only install the revoker when an ad-quality gate is present.
        if (AdQualityGateHolder.get() == null) return
        // The revoker may be invoked from any thread; it posts to main and tears down only if this
        // exact fill is still current, with deposit disabled so that a flagged ad never reaches
        // the coordinator.
        loaded.wrapper.adQualityRevoker = {
            ThreadUtils.runOnMain {
                if (currentAd === loaded) destroyCurrent(allowDeposit = false)
            }
        }
    }

    /**
     * Releases the current fill, depositing it when eligible; otherwise reports any undelivered expiry and
     * destroys it.
     */
    private fun destroyCurrent(allowDeposit: Boolean = true) {
        // A successful deposit skips both the expiry report and destruction.
        if (allowDeposit && depositLoadedFillIfEligible()) {
            detachCurrent() // ownership moved to the registry — detach, never destroy a deposited wrapper
            return
        }
        // Must run before detachCurrent, which resets expiryDelivered and clears currentAd.
        reportUndepositedExpiryLoss(currentAd)
        detachCurrent()?.destroy()
    }


    // Reports DestroyPastDeadline only for an unseen, unclosed fill whose bid deadline has passed
    // and whose expiry was not yet reported; a fill destroyed before its deadline reports nothing.
    private fun reportUndepositedExpiryLoss(loadedAd: LoadedAd<out NativeWrapper>?) {
        val fill = loadedAd ?: return
        if (!expiryDelivered &&
            !wasImpressed(fill) &&
            !fill.wrapper.isPartnerClosed &&
            fill.wrapper.deadline?.isExpired() == true
        ) {
            expiryDelivered = true
            logger.i("Native ad destroyed past its deadline having never been seen")
            reportExpiry(fill.telemetry, TelemetryMetric.AdExpired.Source.DestroyPastDeadline, fill.origin)
        }
    }

    // Carries the view and, when one exists, the native ad that failed, so callers can clear the
    // view only if that ad still owns it.
    private data class NativeRenderFailure(
        val error: CloudXError,
        val adView: CloudXNativeAdView,
        val nativeAd: CloudXNativeAd?,
    )

    public companion object {
        /**
         * Star ratings below this value are not shown.
         */
        private const val MIN_VISIBLE_STAR_RATING = 3.0
    }
}

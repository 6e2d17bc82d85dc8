package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillTtl
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Manages the banner ad view lifecycle: loading, auto-refresh, and handing
 * unused fills over to the ad unit coordinator.
 */
internal class AdViewManager(
  internal val adUnitId: String,
  private val adType: AdType,
  internal val adLoader: AdLoader<AdViewWrapper>,
  bannerVisibility: StateFlow<Boolean>,
  private val refreshSeconds: Int,
  private val refreshSecondsProvider: () -> Int = { refreshSeconds },
  private val autoRefreshDisabled: Boolean,
  private val autoRefreshDisabledProvider: () -> Boolean = { autoRefreshDisabled },
  internal val metricsTelemetryTracker: MetricsTelemetryTracker,
  private val optimisticLoadingEnabled: Boolean = false,
  private val optimisticLoadingEnabledProvider: () -> Boolean = { optimisticLoadingEnabled },
  internal val timeProvider: TimeProviderService = TimeProviderService(),
  private val cacheEnabledProvider: () -> Boolean = { false },
  private val allowFillTransfer: Boolean = true,
  private val allowFillTransferProvider: () -> Boolean = { allowFillTransfer },
  private val fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
  private val maxConcurrentLoads: Int = 0,
  private val preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),

  /** Reads the live ad unit settings per decision. */
  liveSettings: (() -> AdUnitLiveSettings)? = null,
  private val adViewContainer: CXAdViewContainer? = null,
) : CloudXDestroyable {

  internal val logger = CXLogger.forAdUnit("AdViewManager", adUnitId)
  internal val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)
  private val scope = ThreadUtils.createMainScope("AdViewManager")

  /**
   * The live-settings reader. Without [liveSettings], fixed settings are built
   * from the constructor values.
   */
  internal val liveSettingsReader: () -> AdUnitLiveSettings = liveSettings
    ?: AdUnitLiveSettings.fixed(
      cacheEnabledProvider,
      maxConcurrentLoads,
      preloadConfig,
      0L,
    )

  // Runs after liveSettingsReader is initialized, because property initializers and init blocks
  // run in declaration order. Moving it above that property would read an uninitialized reader.
  init {
    // Gate the coordinator's cache on the live settings.
    coordinator.setCacheEnabledProvider(AdUnitLiveSettings.cacheGate(liveSettingsReader))
  }

  /** Refresh timer; auto-refresh starts enabled unless disabled at construction. */
  internal val bannerRefreshTimer = AdViewSuspendableTimer(
    bannerVisibility,
    !autoRefreshDisabled,
  )

  private val loadStartTimeMs = AtomicLong(0L)

  /** Live refresh delay resolved from the provider at every rescheduling decision. */
  internal fun refreshDelayMillis(): Long =
    TimeUnit.SECONDS.toMillis(refreshSecondsProvider().toLong())

  /**
   * Pauses the refresh timer and returns true when the current server config
   * disables auto-refresh.
   */
  internal fun stopIfServerDisabled(): Boolean {
    // The provider is read on each call, so a server config change takes effect without rebuilding
    // the manager.
    if (!autoRefreshDisabledProvider()) return false
    logger.i("Auto-refresh disabled by the current server config; stopping the refresh loop")
    bannerRefreshTimer.pause()
    return true
  }


  fun load() {
    if (isDestroyed) {
      logger.w("load() called after destroy()")
    } else if (bannerRefreshTimer.isAutoRefreshEnabled) {
      logger.w("Unable to load a new ad. Auto-refresh is enabled.")
      metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedAutoRefresh)
    } else if (loadInFlight) {
      logger.w("Ad already loading")
      metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedInflight)
    } else {
      val current = currentBanner
      // A banner that has fired its impression can be replaced. An unshown one is re-announced
      // instead of starting a new auction.
      if (current == null || currentBannerShown) {
        // compareAndSet only stamps when no start is pending, so an earlier unreported start time
        // is kept rather than shortened.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())

        // Release any prior publisher-load token before acquiring a new one.
        // Prevents token leak on repeated load() calls without destroy().
        loadToken?.finish()
        loadToken = null

        // Before starting a fresh auction, attempt to serve from a preserved fill.
        if (allowFillTransferProvider()) {
          val preserved = coordinator.adoptUncommitted(adType)
          if (preserved != null) {
            val preAdopted = preserved.wrapper as? AdViewWrapper
            // A preserved fill past its bid deadline can no longer be served; discard it.
            val deadline = preAdopted?.deadline
            // An expired adopted fill is fully unwound: expiry telemetry, dedup entry, preload
            // commit, then destroy.
            if (preAdopted != null && deadline != null && deadline.isExpired()) {
              logger.i("Adopted fill is past its bid deadline — discarding (auction=${preserved.auctionId})")
              adLoader.trackExpiry(
                AdLoadTelemetry(
                  auction = preserved.auctionContext,
                  auctionPayload = preserved.auctionPayload,
                  bidPayload = preserved.bidPayload,
                  mediatorAttemptPayload = preserved.mediatorAttemptPayload,
                  heldSince = preserved.heldSince,
                  origin = preserved.origin,
                ),
                TelemetryMetric.AdExpired.Source.AdoptionPastDeadline,
              )
              adLoader.clearAuctionDedup(preserved.auctionId)
              coordinator.debitPreloadCommit(preserved)
              preAdopted.trackDestroyed("adopt_bid_expired")
              preAdopted.destroy()
            } else if (preAdopted != null) {
              // Clear the adopted auction's dedup entry.
              adLoader.clearAuctionDedup(preserved.auctionId)
              val adoptedWrapper: AdViewWrapper = preAdopted
              // Attach to this manager's container.
              adViewContainer?.let { adoptedWrapper.rebindAdViewContainer(it) }
              // The adopted wrapper is attached before the current banner is destroyed, and the
              // current banner may be deposited in turn.
              adoptedWrapper.attachToAdViewContainer()
              destroyCurrentBanner()
              val adoptedTelemetry = AdLoadTelemetry(
                auction = preserved.auctionContext,
                auctionPayload = preserved.auctionPayload,
                bidPayload = preserved.bidPayload,
                mediatorAttemptPayload = preserved.mediatorAttemptPayload,
                heldSince = AppBackgroundLatch.mark(),
                origin = preserved.origin,
              )
              val adoptedBanner = LoadedAd(
                wrapper = adoptedWrapper,
                ad = adoptedWrapper.currentAdSnapshot,
                telemetry = adoptedTelemetry,
                origin = AdOrigin.CLOUDX_AUCTION,
              )
              // Passing the preserved source keeps adopted fills from being counted as publisher
              // load successes in notifyLoaded.
              notifyLoaded(adoptedBanner, null, fillSource = preserved.source)
              observeBannerEvents(adoptedBanner, preserved.winningBidderWireName)
              adoptedWrapper.onVisibleInAdViewContainer()
              logger.i("Adopted preserved fill (auction=${preserved.auctionId})")
              return
            } else {
              // A wrapper of another type cannot be shown here, so its preload commit is debited
              // and it is destroyed.
              coordinator.debitPreloadCommit(preserved)
              logger.e("Adopted fill wrapper type mismatch for ${adUnitId} — destroying orphan")
              preserved.wrapper.trackDestroyed("adopt_type_mismatch")
              preserved.wrapper.destroy()
            }
          }
        }

        // A second stamp is harmless: it only takes effect if the adoption path above cleared the
        // pending start.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        // Per-ad-unit concurrent-load cap, read from the live settings; a null
        // token means the cap is reached.
        val cap = liveSettingsReader().maxConcurrentLoads
        val token = coordinator.tryBeginPublisherLoad(cap)
        if (token == null) {
          // A failure callback fires with no load started, so loadInFlight stays false and the
          // timer is untouched.
          rejectLoadOverCap(cap)
          return
        }
        loadToken = token
        loadInFlight = true
        startRefreshLoop()
      } else {
        logger.w("Ad already loaded")
        metricsTelemetryTracker.track(TelemetryMetric.LoadServedCached)
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        // The cached banner's telemetry is reported as this load's result, closing the start time
        // stamped just above.
        recordMethodLoad(current.telemetry)
        listener?.onAdLoaded(current.ad)
      }
    }
  }

  /** Publisher-cap overflow path: skip the load machinery entirely. Emits
   *  telemetry and fires the publisher's failure callback synchronously. */
  private fun rejectLoadOverCap(cap: Int) {
    logger.w("Load rejected: per-ad-unit concurrent load cap reached ($cap)")
    metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedConcurrency)
    val error = CloudXErrorCode.LOAD_REJECTED_CONCURRENCY.toCloudXError(
      "Concurrent ad load limit reached for ad unit $adUnitId.",
    )
    recordMethodLoad(error = error)
    listener?.onAdLoadFailed(adUnitId, error)
  }

  fun startAutoRefresh() {
    if (autoRefreshDisabledProvider()) {
      // Server config disables auto-refresh for this ad unit.
      logger.w("Ignoring startAutoRefresh(): auto-refresh is disabled for this ad unit by server configuration. Call load() to request an ad instead.")
      return
    }
    logger.i("Starting auto-refresh")
    // Cancel any optimistic-load drain before restarting.
    optimisticJob?.cancel()
    optimisticJob = null
    bannerRefreshTimer.resume()
    // While inline video plays, the loop is not (re)started; onInlineVideoTerminal restarts it
    // when the video ends.
    if (inlineVideoActive) return
    // Keep a running loop, unless the banner was emptied while stopped and nothing is loading.
    if ((!emptiedWhileStopped || currentBanner != null || loadInFlight) &&
      refreshJob?.isActive == true
    ) {
      return
    }
    startRefreshLoop()
  }

  fun stopAutoRefresh() {
    logger.i("Stopping auto-refresh")
    bannerRefreshTimer.pause()
  }

  private var refreshJob: Job? = null
  private var optimisticJob: Job? = null
  private var eventObserverJob: Job? = null
  /** `true` while a banner load is in-flight (either blocking or optimistic creative phase). */
  private var loadInFlight = false
  /**
   * Per-ad-unit concurrent-load token issued by
   * [AdUnitCoordinator.tryBeginPublisherLoad]. Freed on load fill/fail or manager
   * destroy. Null when no publisher-initiated load is in progress.
   */
  private var loadToken: AdUnitCoordinator.LoadToken? = null

  /**
   * Starts the refresh coroutine, replacing any running one.
   *
   * @param loadImmediately true = load first, then wait;
   *                        false = wait first, then load
   */
  internal fun startRefreshLoop(loadImmediately: Boolean = true) {
    // The optimistic drain is cancelled too, so a stale creative wait cannot act after a new loop
    // starts.
    refreshJob?.cancel()
    optimisticJob?.cancel()
    optimisticJob = null
    refreshJob = scope.launch {
      runBannerRefreshLoop(loadImmediately, this@AdViewManager)
    }
  }

  /**
   * Loads a replacement after ad quality blocked the current banner, unless
   * auto-refresh or a running load already covers it.
   */
  internal fun requestReplacementAfterAdQualityBlock() {
    if (isDestroyed ||
      bannerRefreshTimer.isAutoRefreshEnabled ||
      loadInFlight
    ) {
      return
    }
    scope.launch { loadBanner() }
  }

  /**
   * Suspending load that clears the in-flight flag when done and releases the
   * load token unless the load was cancelled.
   */
  internal suspend fun loadBanner() {
    loadInFlight = true
    emptiedWhileStopped = false
    try {
      doLoadBanner()
    } catch (e: CancellationException) {
      loadInFlight = false
      throw e
    } catch (e: Throwable) {
      loadInFlight = false
      loadToken?.finish()
      throw e
    }
    loadInFlight = false
    loadToken?.finish()
  }

  private suspend fun doLoadBanner() {
    logger.d("Loading banner")
    val previousAuctionId = currentBanner?.telemetry?.auction?.auctionId
    if (optimisticLoadingEnabledProvider() && !bannerRefreshTimer.isAutoRefreshEnabled) {
      // Optimistic load: notify on fill, keep downloading creative in background.
      loadBannerOptimistic(previousAuctionId)
    } else {
      // Blocking load: wait for creative before notifying.
      try {
        when (val result = adLoader.load(loadStartTimeMs.get())) {
          is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
          is CXResult.Failure -> onBannerLoadFailed(result.error)
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.e("Unexpected error during banner load", e)
        onBannerLoadFailed(e.toCloudXError())
      }
    }
  }

  private suspend fun loadBannerOptimistic(previousAuctionId: String?) {
    // With fill transfer and caching enabled, run the load on the coordinator's
    // detached scope so the creative download can outlive this manager.
    val externalScope = if (allowFillTransferProvider() && liveSettingsReader().cacheEnabled) {
      coordinator.detachedLoadScope
    } else {
      scope
    }
    val outcome = try {
      adLoader.loadOrOptimistic(externalScope, loadStartTimeMs.get())
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.e("Unexpected error during optimistic banner load", e)
      onBannerLoadFailed(e.toCloudXError())
      return
    }

    when (outcome) {
      is OptimisticOutcome.Blocking -> {
        when (val result = outcome.result) {
          is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
          is CXResult.Failure -> onBannerLoadFailed(result.error)
        }
      }
      is OptimisticOutcome.Optimistic -> {
        // A fill that arrives during inline video is not shown. Its pending creative load is
        // cancelled and the ad released before the failure is reported.
        if (inlineVideoActive) {
          outcome.pendingLoad.cancel()
          adLoader.release(outcome.loadedAd)
          onBannerLoadFailed(
            CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
              "Unable to load a new ad while inline video is active."
            )
          )
          return
        }
        // Network succeeded — notify immediately, then wait for creative in background
        logger.i("Optimistic: onAdLoaded fired at fill (${outcome.loadedAd.ad.networkName}); creative load continues in background")
        // These fields snapshot the in-flight fill so that destroy() can build a
        // FillEntry.InFlight without the outcome object.
        inFlightWrapper = outcome.loadedAd.wrapper
        inFlightPendingLoad = outcome.pendingLoad
        inFlightAuctionContext = outcome.loadedAd.telemetry?.auction
        inFlightAuctionPayload = outcome.loadedAd.telemetry?.auctionPayload ?: ""
        inFlightMediatorAttemptPayload = outcome.loadedAd.telemetry?.mediatorAttemptPayload ?: ""
        inFlightOrigin = outcome.loadedAd.telemetry?.origin
        inFlightBidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName
        // Reset for each new optimistic load, so a deposit from an earlier load does not carry
        // over.
        inFlightDeposited = false
        notifyLoaded(outcome.loadedAd, previousAuctionId)
        // Wait for the creative in the background.
        optimisticJob = scope.launch {
          awaitOptimisticBannerCreative(outcome, this@AdViewManager, outcome.loadedAd)
        }
      }
    }
  }

  private fun notifyLoaded(
    loadedAd: LoadedAd<AdViewWrapper>,
    previousAuctionId: String?,
    fillSource: String = "auction",
  ) {
    loadToken?.finish()
    bannerRefreshTimer.bypassVisibilityCheck = false
    if (previousAuctionId != null) adLoader.clearAuctionDedup(previousAuctionId)
    // Only fills that came from the auction report a publisher load success.
    if (fillSource == "auction") {
      coordinator.onPublisherLoadSuccess()
    }
    recordMethodLoad(loadedAd.telemetry)
    // The notifier always gets a string; it is empty when the fill has no auction telemetry.
    val auctionId = loadedAd.telemetry?.auction?.auctionId.orEmpty()
    fillSourceNotifier.notifyLoadSuccess(adUnitId, auctionId, fillSource)
    listener?.onAdLoaded(loadedAd.ad)
  }

  private fun onBannerLoaded(loadedAd: LoadedAd<AdViewWrapper>, previousAuctionId: String?) {
    val bidderWireName = adLoader.lastAuctionSnapshot.winningBidderWireName
    if (!activateBanner(loadedAd, bidderWireName)) {
      // With auto-refresh on, a discarded refresh result is dropped silently and no publisher
      // failure is reported.
      if (!bannerRefreshTimer.isAutoRefreshEnabled) {
        onBannerLoadFailed(
          CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
            "Unable to load a new ad while inline video is active."
          )
        )
      }
      return
    }
    notifyLoaded(loadedAd, previousAuctionId)
  }

  private fun onBannerLoadFailed(error: CloudXError) {
    loadToken?.finish()
    // After a failure, the refresh timer may bypass the visibility check; a successful load
    // restores the check in notifyLoaded.
    bannerRefreshTimer.bypassVisibilityCheck = true
    recordMethodLoad(error = error)
    listener?.onAdLoadFailed(adUnitId, error)
  }

  private fun recordMethodLoad(loaded: AdLoadTelemetry? = null, error: CloudXError? = null) {
    // getAndSet(0) makes each load report MethodLoad at most once. A second call finds 0 and
    // returns early, and the next load() can then stamp a fresh start.
    val startedAt = loadStartTimeMs.getAndSet(0L)
    if (startedAt <= 0L) return
    metricsTelemetryTracker.track(
      TelemetryMetric.MethodLoad(
        durationMs = timeProvider.uptimeMillis() - startedAt,
        auction = loaded?.auction,
        auctionPayload = loaded?.auctionPayload.orEmpty(),
        mediatorAttemptPayload = loaded?.mediatorAttemptPayload.orEmpty(),
        error = error?.toTelemetryError(),
        noFillConfigPayload = error?.noFillConfigPayload
      )
    )
  }

  /** Activates [loadedAd] as the current banner. Returns false when an inline video
   *  is playing in a different banner. */
  internal fun activateBanner(loadedAd: LoadedAd<AdViewWrapper>, bidderWireName: String?): Boolean {
    // Only a result for the wrapper already playing inline video is let through; any other result
    // is released so the playing video is not replaced.
    if (inlineVideoActive && currentBanner?.wrapper !== loadedAd.wrapper) {
      logger.d("Discarding refresh result while inline video is active")
      adLoader.release(loadedAd)
      return false
    }
    val previousBanner = currentBanner
    // Must run before observeBannerEvents, because it reads currentBanner, which is still the
    // outgoing banner here. On success it clears currentBanner, and the wrapper then belongs to
    // the coordinator.
    val deposited = depositLoadedFillIfEligible()
    observeBannerEvents(loadedAd, bidderWireName)
    loadedAd.wrapper.attachToAdViewContainer()
    // Destroy the outgoing wrapper unless it was deposited into the coordinator.
    if (previousBanner?.wrapper !== loadedAd.wrapper) {
      previousBanner?.wrapper?.setRefreshSuspensionListener(null)
      // A deposited wrapper is owned by the coordinator now, so destroying it here would ruin the
      // cached fill.
      if (!deposited && previousBanner != null) {
        previousBanner.wrapper.destroy()
      }
    }
    loadedAd.wrapper.onVisibleInAdViewContainer()
    return true
  }

  internal var currentBanner: LoadedAd<AdViewWrapper>? = null
  private var currentBannerBidderWireName: String? = null

  /** Set once [destroy] has been called. */
  internal var isDestroyed = false

  /** Whether the current banner has fired its impression. */
  internal var currentBannerShown = false

  /** Set when the banner was emptied while auto-refresh was stopped; makes
   *  [startAutoRefresh] restart the refresh loop. */
  internal var emptiedWhileStopped = false

  /** True while the current banner plays inline video; refresh is suspended meanwhile. */
  internal var inlineVideoActive = false

  private fun observeBannerEvents(
    loadedAd: LoadedAd<AdViewWrapper>,
    bidderWireName: String?,
  ) {
    logger.d("Observing new banner")
    currentBanner = loadedAd
    emptiedWhileStopped = false
    currentBannerBidderWireName = bidderWireName
    currentBannerShown = loadedAd.wrapper.didFireImpression
    val shownAtStart = currentBannerShown

    // Register an ad-quality revoker only when the gate is installed.
    if (AdQualityGateHolder.get() != null) {
      loadedAd.wrapper.adQualityRevoker = { _ ->
        // Serialise the identity check and replacement on the main thread.
        ThreadUtils.runOnMain {
          // The identity check ensures a late revocation of an old banner does not tear down the
          // banner that replaced it.
          if (currentBanner === loadedAd) {
            destroyCurrentBanner(allowDeposit = false)
            requestReplacementAfterAdQualityBlock()
          }
        }
      }
    }

    eventObserverJob?.cancel()
    if (loadedAd.wrapper.suspendsRefreshWhileDisplayed) {
      loadedAd.wrapper.setRefreshSuspensionListener { active ->
        if (currentBanner?.wrapper === loadedAd.wrapper) {
          if (active) {
            onInlineVideoStarted()
          } else {
            onInlineVideoTerminal()
          }
        }
      }
    } else {
      loadedAd.wrapper.setRefreshSuspensionListener(null)
    }
    eventObserverJob = scope.launch {
      observeBannerEvents(loadedAd, this@AdViewManager, shownAtStart, bidderWireName)
    }
  }

  private fun onInlineVideoStarted() {
    if (inlineVideoActive) return
    inlineVideoActive = true
    bannerRefreshTimer.setInlineVideoActive(active = true)
  }

  private fun onInlineVideoTerminal() {
    if (!inlineVideoActive) return
    deactivateInlineVideo()
    // An optimistic load still waiting for its creative while inline video played is reported to
    // the publisher as failed.
    if (optimisticJob?.isActive == true) {
      onBannerLoadFailed(
        CloudXErrorCode.LOAD_NOT_ALLOWED_WHILE_SHOWING.toCloudXError(
          "Unable to load a new ad while inline video is active."
        )
      )
    }
    // With false, the loop waits a full refresh delay before loading, so a new banner does not
    // replace the video's banner right away.
    startRefreshLoop(loadImmediately = false)
  }

  internal fun deactivateInlineVideo() {
    inlineVideoActive = false
    bannerRefreshTimer.setInlineVideoActive(active = false, dueTimeMillis = refreshDelayMillis())
  }

  /**
   * Releases the current banner: deposits it into the coordinator when allowed
   * and eligible, otherwise destroys it.
   */
  internal fun destroyCurrentBanner(allowDeposit: Boolean = true) {
    eventObserverJob?.cancel()
    eventObserverJob = null
    if (inlineVideoActive) deactivateInlineVideo()
    // `allowDeposit = false` disposes of the wrapper directly without offering
    // it to the coordinator.
    if (allowDeposit) {
      // This happens before currentBanner is read below; a successful deposit nulls it, so the
      // wrapper is not destroyed.
      depositLoadedFillIfEligible()
    }
    val current = currentBanner
    if (current != null) {
      logger.d("Destroying current banner")
      current.wrapper.setRefreshSuspensionListener(null)
      AdQualityGateHolder.notifyDestroyed(current.wrapper)
      current.telemetry?.auction?.auctionId?.let { adLoader.clearAuctionDedup(it) }
      current.wrapper.destroy()
    }
    currentBanner = null
    currentBannerBidderWireName = null
  }

  private fun depositLoadedFillIfEligible(): Boolean {
    if (!allowFillTransfer) return false
    val loadedAd = currentBanner ?: return false
    // Orchestration-owned wrappers are never deposited.
    if (loadedAd.orchestrationId != null) return false
    val wrapper = loadedAd.wrapper
    // Only unshown, transferable, live wrappers are deposited; a shown banner cannot be served
    // again.
    if (wrapper.didFireImpression || currentBannerShown || !wrapper.isTransferable || wrapper.isDestroyed) return false
    if (wrapper.lastErrorEvent.value != null) return false
    val deadline = wrapper.deadline
    // With no deadline, deposit proceeds and FillTtl receives null.
    if (deadline?.isExpired() == true) return false
    // Derive the cache TTL from the wrapper's bid deadline.
    val ttl = FillTtl.of(deadline?.remainingMs())
    val telemetry = loadedAd.telemetry ?: return false
    val auction = telemetry.auction
    val entry = FillEntry.Loaded(
      wrapper = wrapper,
      auctionContext = auction,
      auctionPayload = telemetry.auctionPayload,
      bidPayload = wrapper.bidPayload,
      auctionId = auction.auctionId,
      createdAt = timeProvider.elapsedRealtime(),
      ttlMs = ttl.ttlMs,
      originatingActivity = resolveOriginatingActivity(wrapper),
      bidDeadlineBinding = ttl.bidDeadlineBinding,
      winningBidderWireName = currentBannerBidderWireName,
      mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
      origin = telemetry.origin,
      adType = adType,
    )
    // The local references are cleared only if the coordinator accepted the entry; a rejected
    // entry stays owned by this manager.
    if (coordinator.depositUncommitted(entry)) {
      currentBanner = null
      currentBannerBidderWireName = null
      return true
    }
    return false
  }

  /**
   * Mid-load deposit: when this manager is destroyed while [inFlightWrapper] is
   * still loading its creative, offers the fill to the coordinator so it can be
   * reused without a new auction.
   */
  private fun depositInFlightFillIfEligible(): Boolean {
    if (!allowFillTransfer) return false
    val wrapper = inFlightWrapper ?: return false
    val drain = inFlightPendingLoad ?: return false
    if (!wrapper.isTransferable || wrapper.isDestroyed) return false
    val auctionContext = inFlightAuctionContext ?: return false
    val deadline = wrapper.deadline
    if (deadline?.isExpired() == true) return false
    // Derive the cache TTL from the wrapper's bid deadline.
    val ttl = FillTtl.of(deadline?.remainingMs())
    val entry = FillEntry.InFlight(
      wrapper = wrapper,
      auctionContext = auctionContext,
      auctionPayload = inFlightAuctionPayload,
      bidPayload = wrapper.bidPayload,
      auctionId = auctionContext.auctionId,
      createdAt = timeProvider.elapsedRealtime(),
      ttlMs = ttl.ttlMs,
      originatingActivity = resolveOriginatingActivity(wrapper),
      pendingLoad = drain,
      bidDeadlineBinding = ttl.bidDeadlineBinding,
      winningBidderWireName = inFlightBidderWireName,
      mediatorAttemptPayload = inFlightMediatorAttemptPayload,
      origin = inFlightOrigin,
      adType = adType,
    )
    if (coordinator.depositUncommitted(entry)) {
      // Marks ownership transfer, so the optimistic outcome handler can tell the wrapper was
      // handed over.
      inFlightDeposited = true
      // The coordinator now owns the wrapper; drop the in-flight references.
      inFlightWrapper = null
      inFlightPendingLoad = null
      inFlightAuctionContext = null
      inFlightOrigin = null
      inFlightBidderWireName = null
      return true
    }
    return false
  }

  /** Walks the context chain to the hosting Activity, if any. */
  private fun resolveOriginatingActivity(wrapper: AdViewWrapper): Activity? {
    var ctx: Context? = wrapper.viewContext
    while (ctx != null) {
      if (ctx is Activity) return ctx
      // The walk stops at a context that is not a ContextWrapper, and null is returned.
      ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
  }

  /** Winning bidder of the in-flight optimistic load. */
  @Volatile internal var inFlightBidderWireName: String? = null

  /** Wrapper of the in-flight optimistic load; null once deposited. */
  @Volatile internal var inFlightWrapper: AdViewWrapper? = null

  /** Pending creative load of [inFlightWrapper]. */
  @Volatile internal var inFlightPendingLoad: Deferred<CXResult<CloudXAd>>? = null

  @Volatile internal var inFlightAuctionContext: TelemetryAuctionContext? = null
  @Volatile private var inFlightAuctionPayload: String = ""
  @Volatile private var inFlightMediatorAttemptPayload: String = ""
  @Volatile internal var inFlightOrigin: FillOrigin? = null

  /** Set once the in-flight fill has been deposited into the coordinator. */
  @Volatile internal var inFlightDeposited: Boolean = false

  override fun destroy() {
    // Set first so a load() triggered from later steps is rejected.
    isDestroyed = true
    // Offer a still-loading fill to the coordinator before the scope is cancelled.
    depositInFlightFillIfEligible()
    loadToken?.finish()
    scope.cancel()
    // Listeners are cleared before destroyCurrentBanner, so tearing down the banner fires no
    // publisher callbacks.
    listener = null
    revenueListener = null
    // Deposit is still allowed here, so an unshown loaded banner can survive this manager in the
    // coordinator.
    destroyCurrentBanner()
    bannerRefreshTimer.destroy()
  }

  var listener: CloudXAdViewListener? = null
  var revenueListener: CloudXAdRevenueListener? = null

  // Kept as the last member so that refreshJob, optimisticJob and the other state declared above
  // are already initialized when the loop starts. If this ran earlier, a later property
  // initializer would reset the launched job to null.
  init {
    // Auto-refresh starts right away unless the server config disables it.
    if (!autoRefreshDisabledProvider()) {
      startRefreshLoop()
    }
  }
}

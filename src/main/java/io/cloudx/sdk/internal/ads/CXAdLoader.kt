/*
 * Runs an ad unit's auction, then creates and loads the adapter for the winning bid, and reports
 * each outcome to event telemetry, metrics, session metrics and a shared auction-results flow. The
 * blocking path goes from load through runAuction and loadWinner, and emits one AuctionResult when
 * the auction fills or ends with NO_FILL. The optimistic path in loadOrOptimistic returns a
 * created adapter at once when there is exactly one eligible bid, and runs its vendor load as a
 * pending job in the caller's scope. Creation waits on the network's init gate, and that wait is
 * subtracted from the load budget. lastAuctionSnapshot is reset at the start of each auction and
 * filled in by notifyWinner.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.noFillConfigPayload
import io.cloudx.sdk.internal.wireErrorCode
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toV2Format
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.failureOrNull
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.randomUUID

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Ad loader: auction -> adapter creation -> loading.
 *
 * Parameterized by a specific adapter wrapper type `T` so the caller receives a strongly-typed
 * wrapper without downcasting (the wrapper is returned inside [LoadedAd]).
 */
internal class CXAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val createAdapter: suspend (BidContext) -> LoadedAd<out T>,
    /**
     * Resolves the current ad-quality gate on every load. Defaults to the process-wide holder.
     */
    internal val adQualityGateProvider: () -> CloudXAdQualityGate? =
        AdQualityGateGetter(AdQualityGateHolder),
    /**
     * Static optimistic-loading opt-in; the default for [optimisticLoadingEnabledProvider].
     */
    private val optimisticLoadingEnabled: Boolean = false,
    /**
     * Resolves the optimistic-loading value on every [loadOrOptimistic]. Defaults to
     * [optimisticLoadingEnabled].
     */
    private val optimisticLoadingEnabledProvider: () -> Boolean = { optimisticLoadingEnabled },
    /**
     * Post-bid flag reported with auction results when the auction itself carries none.
     */
    private val postBidEnabled: Boolean = false,
    private val currentAdapterConfigRevision: (AdNetwork) -> String? = AdNetworkNoOp,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    /**
     * Waits for the init of the given adapter network to conclude before it is created and loaded.
     */
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome?,
) : AdLoader<T> {

    // Tagged with the ad unit id, so log lines from different units can be told apart.
    internal val logger: CloudXLogger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    // Written by load, loadOrOptimistic and notifyWinner, and read by clearAuctionDedup; @Volatile
    // makes a new snapshot reference visible to readers on other threads.
    @Volatile
    override var lastAuctionSnapshot: AuctionSnapshot = AuctionSnapshot()
        private set

    /** Clears the auction dedup of the last auction, if there is one. */
    fun clearAuctionDedup() {
        // The context stays null until notifyWinner runs, so after a reset or a failed load this
        // returns without clearing anything.
        val context = lastAuctionSnapshot.context ?: return
        val auctionId = context.auctionId ?: return
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    // Clears the dedup for an explicit auction id, so it does not depend on lastAuctionSnapshot.
    override fun clearAuctionDedup(auctionId: String) {
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    // A null telemetry is a no-op, so ads loaded without AdLoadTelemetry never report an expiry.
    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        if (telemetry == null) return
        reportBidExpiry(
            eventTelemetryTracker = eventTelemetryTracker,
            trackMetric = ExpiryTelemetryTracker(metricsTelemetryTracker),
            auction = telemetry.auction,
            auctionPayload = telemetry.auctionPayload,
            bidPayload = telemetry.bidPayload,
            source = source,
            heldSince = telemetry.heldSince,
            mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
        )
    }

    // The auction dedup is cleared before the wrapper is destroyed; an ad with no telemetry or
    // auction id is still destroyed.
    override fun release(loadedAd: LoadedAd<out T>) {
        loadedAd.telemetry?.auction?.auctionId?.let(eventTelemetryTracker::clearAuctionDedup)
        loadedAd.wrapper.destroy()
    }

    // Each call gets a fresh random auction id, so repeated loads never share telemetry dedup
    // state.
    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<out T>> = load(
        loadStartTimeMs = loadStartTimeMs,
        orchestrationId = orchestrationId,
        auctionId = randomUUID(),
    )

    /**
     * Runs an auction and loads its winner, publishing the outcome to [auctionResults].
     */
    suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        auctionId: String,
        mediatorAttemptPayload: String = "",
        orchestrationOutcome: OrchestrationOutcome? = null,
        loadSnapshot: AuctionLoadSnapshot? = null,
    ): CXResult<LoadedAd<out T>> {
        // Reset before the auction starts.
        lastAuctionSnapshot = AuctionSnapshot(
            auctionPayload = "",
            winningBidderWireName = null
        )
        // Passes through the orchestration id, mediator attempt payload and snapshot; the
        // optimistic path passes neither the orchestration id nor the attempt payload.
        val auctionResult = auctionCoordinator.runAuction(
            auctionId = auctionId,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            loadSnapshot = loadSnapshot,
        )

        // Only NO_FILL failures are published as unfilled results; any other auction failure is
        // returned without an AuctionResult.
        return when (auctionResult) {
            is CXResult.Failure -> {
                // A no-fill auction is still reported as an unfilled result.
                if (auctionResult.error.code == CloudXErrorCode.NO_FILL) {
                    emitAuctionResult(
                        auctionId = auctionId,
                        filled = false,
                        auctionPayload = "",
                        orchestrationId = orchestrationId,
                        configPayload = auctionResult.error.noFillConfigPayload,
                        postBid = postBidEnabled,
                    )
                }
                // The auction failure is returned unchanged, so callers see the coordinator's
                // error code.
                auctionResult
            }

            is CXResult.Success -> {
                val auction = auctionResult.value
                // A given orchestrationOutcome replaces the auction's own bidOutcomes with its
                // own; without one, the auction's bidOutcomes are kept.
                val currentAuction = auction.copy(
                    orchestrationOutcome = orchestrationOutcome,
                    bidOutcomes = orchestrationOutcome?.bidOutcomes ?: auction.bidOutcomes,
                )

                // The result is published only after loadWinner returns, so filled reflects the
                // real load outcome; postBid falls back to the loader's flag when the auction has
                // none.
                val result = loadWinner(currentAuction)
                emitAuctionResult(
                    auctionId = auctionId,
                    filled = result.isSuccess,
                    auctionPayload = currentAuction.auctionPayload,
                    orchestrationId = orchestrationId,
                    configPayload = currentAuction.configPayload,
                    postBid = currentAuction.postBidEnabled ?: postBidEnabled,
                )
                result
            }
        }
    }

    /**
     * Optimistic-loading path. When optimistic loading is off, the auction has more than one
     * bid, or its single bid is AppLovin Waterfall, this resolves to [OptimisticOutcome.Blocking]
     * with the result of a full load. Otherwise the adapter is created, its load is started in
     * [scope], and [OptimisticOutcome.Optimistic] is returned together with the pending load.
     */
    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> = loadOrOptimistic(scope, loadStartTimeMs, loadSnapshot = null)

    /**
     * [loadSnapshot] is passed through to the auction.
     */
    internal suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
        loadSnapshot: AuctionLoadSnapshot?,
    ): OptimisticOutcome<T> {
        // A blank snapshot, so a previous winner's context does not survive into this auction.
        lastAuctionSnapshot = AuctionSnapshot()
        val auctionId = randomUUID()
        val auctionResult = auctionCoordinator.runAuction(
            auctionId = auctionId,
            loadStartTimeMs = loadStartTimeMs,
            loadSnapshot = loadSnapshot,
        )
        if (auctionResult is CXResult.Failure) {
            if (auctionResult.error.code == CloudXErrorCode.NO_FILL) {
                emitAuctionResult(
                    auctionId = auctionId,
                    filled = false,
                    auctionPayload = "",
                    orchestrationId = null,
                    configPayload = auctionResult.error.noFillConfigPayload,
                    postBid = postBidEnabled,
                )
            }
            // Rewraps the failure into a new CXResult.Failure typed for LoadedAd; the error itself
            // is unchanged.
            return OptimisticOutcome.Blocking(CXResult.Failure(auctionResult.error))
        }
        // This cast cannot fail, because the Failure case returned above.
        val auction = (auctionResult as CXResult.Success).value

        // Marked once the auction has succeeded; notifyWinner stores it in the AdLoadTelemetry
        // used later for expiry reporting.
        val heldSince = AppBackgroundLatch.mark()
        // Optimistic only for a single bid that is not AppLovin Waterfall.
        val optimisticViable = optimisticLoadingEnabledProvider() &&
            auction.bids.size == 1 &&
            auction.bids.single().adNetwork !is AdNetwork.AppLovinWaterfall
        if (!optimisticViable) {
            // Same steps as the blocking load: load the winner, then publish with filled =
            // result.isSuccess.
            val result = loadWinner(auction)
            emitAuctionResult(
                auctionId = auctionId,
                filled = result.isSuccess,
                auctionPayload = auction.auctionPayload,
                orchestrationId = null,
                configPayload = auction.configPayload,
                postBid = auction.postBidEnabled ?: postBidEnabled,
            )
            return OptimisticOutcome.Blocking(result)
        }

        val bid = auction.bids.single()
        // elapsed includes the init-gate wait, which is subtracted later for failure telemetry.
        val (attempt, elapsed) = measureTimedValue { createAdapterResult(auction, bid) }
        return when (val result = attempt.result) {
            is CXResult.Success -> {
                val loadedAd = result.value
                // The vendor load gets the auction's budget minus the init wait, with a floor of
                // 100 ms.
                val loadBudgetMs = remainingLoadBudgetMs(auction, attempt.gateWaitMs)
                // The vendor load runs in the caller's scope; the created ad is handed back right away.
                val pending = scope.async<CXResult<CloudXAd>>(start = CoroutineStart.ATOMIC) {
                    // Only the vendor load is timed here; creation time is not included in this
                    // duration.
                    val (loadResult, loadDuration) = measureTimedValue {
                        loadAdapter(loadedAd.wrapper, loadBudgetMs)
                    }
                    trackAdapterLoad(
                        auction = auction,
                        bid = bid,
                        durationMs = loadDuration.inWholeMilliseconds,
                        error = loadResult.failureOrNull(),
                        effectiveTimeoutMs = loadBudgetMs,
                    )
                    // The quality gate runs only on a successful load, and only when a gate is
                    // configured at that moment.
                    val qualityError = if (loadResult is CXResult.Success && adQualityGateProvider() != null) {
                        evaluateAdQualityForOptimisticFill(loadedAd, auction, bid)
                    } else {
                        null
                    }
                    // A blocking verdict replaces the load result; otherwise the load result,
                    // success or failure, is returned as is.
                    if (qualityError != null) CXResult.Failure(qualityError) else loadResult
                }
                // Records only the single served bid, since the optimistic path never has failed
                // or skipped bids.
                registerBidOutcomes(auction, bid, emptyList(), emptyList())
                // The winner and a filled auction are reported before the pending load finishes; a
                // later load failure shows up only in the pending result and the AdapterLoad
                // metric.
                val telemetry = notifyWinner(auction, bid, heldSince)
                emitAuctionResult(
                    auctionId = auctionId,
                    filled = true,
                    auctionPayload = auction.auctionPayload,
                    orchestrationId = null,
                    configPayload = auction.configPayload,
                    postBid = auction.postBidEnabled ?: postBidEnabled,
                )
                // The returned ad carries the winner telemetry, and its load completes through
                // pending.
                OptimisticOutcome.Optimistic(loadedAd.copy(telemetry = telemetry), pending)
            }

            is CXResult.Failure -> {
                // Creation (including the init wait) failed, so the load cannot start.
                trackAdapterLoad(
                    auction = auction,
                    bid = bid,
                    durationMs = loadDurationExcludingGate(elapsed, attempt.gateWaitMs),
                    error = result.error,
                    effectiveTimeoutMs = remainingLoadBudgetMs(auction, attempt.gateWaitMs),
                )
                // Reported as an INTERNAL_ERROR loss for this bid, then published as an unfilled
                // auction.
                notifyBidError(auction, bid, result.error)
                emitAuctionResult(
                    auctionId = auctionId,
                    filled = false,
                    auctionPayload = auction.auctionPayload,
                    orchestrationId = null,
                    configPayload = auction.configPayload,
                    postBid = auction.postBidEnabled ?: postBidEnabled,
                )
                OptimisticOutcome.Blocking(result)
            }
        }
    }

    /** Publishes the auction outcome to [auctionResults]. */
    private fun emitAuctionResult(
        auctionId: String,
        filled: Boolean,
        auctionPayload: String = "",
        orchestrationId: String? = null,
        configPayload: String? = null,
        postBid: Boolean = postBidEnabled,
    ) {
        // With one extra buffer slot and DROP_OLDEST, tryEmit does not suspend, and a result not
        // yet collected may be replaced by a newer one; with no collectors the value is not kept.
        _auctionResults.tryEmit(
            AuctionResult(
                adType = adType,
                auctionId = auctionId,
                adUnitId = adUnitId,
                filled = filled,
                auctionPayload = auctionPayload,
                postBid = postBid,
                orchestrationId = orchestrationId,
                configPayload = configPayload,
            )
        )
    }

    // Outcomes are listed as served first, then failed loads, then bids not attempted. For
    // example, a served bid A, failed [B] and notAttempted [C, D] give SERVED, FAILED_LOAD,
    // LOADED_NOT_SHOWN, LOADED_NOT_SHOWN.
    internal fun registerBidOutcomes(auction: Auction, served: Bid, failedLoads: List<Bid>, notAttempted: List<Bid>) {
        val outcomes = buildList {
            add(TelemetryBidOutcome(served.bidPayload, TelemetryBidOutcome.Outcome.SERVED))
            for (bid in failedLoads) {
                add(TelemetryBidOutcome(bid.bidPayload, TelemetryBidOutcome.Outcome.FAILED_LOAD))
            }
            for (bid in notAttempted) {
                add(TelemetryBidOutcome(bid.bidPayload, TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN))
            }
        }
        // Stored under the auction id and payload in the auction's shared bidOutcomes holder.
        auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, outcomes)
    }

    // Sets lastAuctionSnapshot first; the two non-null assertions below rely on toAuctionContext
    // having just returned a context.
    internal fun notifyWinner(auction: Auction, bid: Bid, heldSince: BackgroundMark): AdLoadTelemetry {
        lastAuctionSnapshot = AuctionSnapshot(
            context = auction.toAuctionContext(bid.adNetwork),
            auctionPayload = auction.auctionPayload,
            winningBidderWireName = bid.adNetwork.toBidRequestString(),
        )
        eventTelemetryTracker.trackLoadSuccess(
            lastAuctionSnapshot.context!!,
            auction.auctionPayload,
            bid.bidPayload,
            auction.mediatorAttemptPayload,
        )
        // Re-reads the field just written; another writer in between would make this context
        // differ from the one tracked above.
        val context = requireNotNull(lastAuctionSnapshot.context)
        return AdLoadTelemetry(
            context,
            auction.auctionPayload,
            bid.bidPayload,
            auction.mediatorAttemptPayload,
            heldSince,
            auction.fillOrigin(bid.adNetwork),
        )
    }

    // Each loser gets its own LOST_TO_HIGHER_BID loss, with a context that names no winner.
    internal fun notifyLosers(auction: Auction, losers: List<Bid>) {
        for (bid in losers) {
            eventTelemetryTracker.trackLoss(
                auction.toAuctionContext(),
                auction.auctionPayload,
                bid.bidPayload,
                LossReason.LOST_TO_HIGHER_BID,
                mediatorAttemptPayload = auction.mediatorAttemptPayload,
            )
        }
    }

    // Always reports INTERNAL_ERROR as the loss reason, whatever the error's code.
    internal fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        eventTelemetryTracker.trackLoss(
            auction.toAuctionContext(),
            auction.auctionPayload,
            bid.bidPayload,
            LossReason.INTERNAL_ERROR,
            error,
            auction.mediatorAttemptPayload,
        )
    }

    // Uses the same fallback FillOrigin as fillOrigin, optionally tagged with the winning network.
    private fun Auction.toAuctionContext(winner: AdNetwork? = null): TelemetryAuctionContext =
        fillOrigin(winner).toTelemetryAuctionContext(this@CXAdLoader.adType, orchestrationId)

    // Builds a FillOrigin from this loader's ad unit id and name and the auction id when the
    // auction has no origin of its own.
    private fun Auction.fillOrigin(winner: AdNetwork? = null): FillOrigin {
        val base = origin ?: FillOrigin(
            null,
            null,
            0,
            this@CXAdLoader.adUnitId,
            this@CXAdLoader.adUnitName,
            auctionId,
        )
        // Only a non-null winner is attached; losses and bid errors leave the origin without one.
        return if (winner != null) base.withWinner(winner) else base
    }

    /**
     * Creates the adapter for [bid] and, if that succeeds, loads it within the remaining budget.
     */
    internal suspend fun createAndLoadAdapter(
        auction: Auction,
        bid: Bid,
    ): CreateAttempt<LoadedAd<T>> {
        // A creation failure is returned unchanged, and its networkRequestStarted stays false.
        val attempt = createAdapterResult(auction, bid)
        val loadedAd = when (val created = attempt.result) {
            is CXResult.Success -> created.value
            is CXResult.Failure -> return attempt
        }
        // The load gets what is left of the budget after the init wait, with a floor of 100 ms.
        val loadResult = loadAdapter(loadedAd.wrapper, remainingLoadBudgetMs(auction, attempt.gateWaitMs))
        // Read after load returns, so it records whether the vendor request began before a timeout
        // or failure.
        val didStartNetworkRequest = loadedAd.wrapper.didStartNetworkRequest
        // Only logged when a Waterfall load timed out without the vendor being called; the result
        // is not changed.
        if (bid.adNetwork == AdNetwork.AppLovinWaterfall &&
            loadResult.failureOrNull()?.code == CloudXErrorCode.ADAPTER_LOAD_TIMEOUT &&
            !didStartNetworkRequest
        ) {
            logger.w("AppLovin Waterfall load timed out before vendor request invocation")
        }
        // On success the wrapper is kept, and the loaded CloudXAd is placed into the LoadedAd
        // copy.
        val result: CXResult<LoadedAd<T>> = when (loadResult) {
            is CXResult.Success -> CXResult.Success(loadedAd.copy(ad = loadResult.value))
            is CXResult.Failure -> loadResult
        }
        return attempt.copy(result = result, networkRequestStarted = didStartNetworkRequest)
    }

    // Example: 1200 ms measured with a 300 ms gate wait gives 900; a 1500 ms wait against 1400 ms
    // measured gives 0, not -100.
    internal fun loadDurationExcludingGate(measured: Duration, gateWaitMs: Long): Long =
        (measured.inWholeMilliseconds - gateWaitMs).coerceAtLeast(0L)

    // Example: a 5000 ms budget with a 4950 ms gate wait gives 50, raised to 100. A timed-out gate
    // counts the full budget, so it also gives 100.
    internal fun remainingLoadBudgetMs(auction: Auction, gateWaitMs: Long): Long =
        (auction.adapterLoadBudgetMs() - gateWaitMs).coerceAtLeast(100L)

    // The auction's own adapterLoadTimeoutMillis wins when present; otherwise the loader's value
    // is used.
    private fun Auction.adapterLoadBudgetMs(): Long =
        adapterLoadTimeoutMillis ?: this@CXAdLoader.adapterLoadTimeoutMillis

    /**
     * Validates Waterfall selections, waits for the adapter's init and creates the adapter.
     * The returned attempt carries how long the init wait took.
     */
    private suspend fun createAdapterResult(
        auction: Auction,
        bid: Bid,
    ): CreateAttempt<LoadedAd<T>> {
        // The same budget caps both the init wait and, minus that wait, the vendor load.
        val adapterLoadBudgetMs = auction.adapterLoadBudgetMs()
        var gateWaitMs = 0L
        val result: CXResult<LoadedAd<T>> = try {
            // Waterfall bids are checked before any wait, so a malformed, mismatched or stale
            // selection fails at once with gateWaitMs 0.
            if (bid.adNetwork == AdNetwork.AppLovinWaterfall) {
                val invalidReason = when {
                    bid.invalidWaterfallSelection -> "Malformed AppLovin Waterfall selection"
                    !bid.matchesWaterfallRequest() ->
                        "AppLovin Waterfall selection does not match the current request"
                    // Compares the bid's configRevision extra with the revision currently reported
                    // for the Waterfall network; any difference marks the bid as stale.
                    bid.adapterExtras.getString("configRevision") !=
                        currentAdapterConfigRevision(AdNetwork.AppLovinWaterfall) ->
                        "Stale AppLovin Waterfall config revision"
                    else -> null
                }
                if (invalidReason != null) {
                    return CreateAttempt(CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(invalidReason), 0L)
                }
            }

            // A null outcome, whether from the timeout or returned by awaitAdapterInitConcluded
            // itself, is treated as a timeout below.
            val outcome = withTimeoutOrNull(adapterLoadBudgetMs) { awaitAdapterInitConcluded(bid.adNetwork) }
            // A timed-out wait counts as the whole budget.
            gateWaitMs = outcome?.durationMs ?: adapterLoadBudgetMs
            // The AdapterLoadWaitedOnInit metric is only sent for a wait above 0; its last
            // argument marks a timed-out wait.
            if (gateWaitMs > 0L) {
                logger.i("Waited ${gateWaitMs}ms for ${bid.adNetwork} init before load")
                metricsTelemetryTracker.track(
                    TelemetryMetric.AdapterLoadWaitedOnInit(bid.adNetwork.networkName, gateWaitMs, outcome == null)
                )
            }

            when {
                // A timeout becomes ADAPTER_LOAD_TIMEOUT, so it is counted as a bidder load
                // failure by recordBidderLoadOutcome.
                outcome == null -> {
                    logger.w("Init gate timed out after ${adapterLoadBudgetMs}ms for ${bid.adNetwork}")
                    CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toFailure(
                        "Adapter init did not conclude within ${adapterLoadBudgetMs}ms"
                    )
                }

                // An init that failed stops creation for this load only; later loads await init
                // again.
                outcome.failed -> {
                    logger.w("${bid.adNetwork} init failed, not creating an adapter for this load")
                    CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toFailure("Adapter init failed for ${bid.adNetwork}")
                }

                else -> {
                    // Only Waterfall bids get a network-request start gate; other networks get
                    // null in their BidContext.
                    val gate = if (bid.adNetwork == AdNetwork.AppLovinWaterfall) {
                        // A missing configRevision throws IllegalArgumentException here, which the
                        // catch below turns into ADAPTER_INITIALIZATION_ERROR.
                        val configRevision = requireNotNull(bid.adapterExtras.getString("configRevision"))
                        // Readiness is checked after the init wait, and a not-ready adapter keeps
                        // the measured wait in the attempt.
                        if (!currentAdapterReady(bid.adNetwork)) {
                            return CreateAttempt(
                                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
                                    "AppLovin Waterfall is not ready for vendor invocation"
                                ),
                                gateWaitMs,
                            )
                        }
                        // No coordinator gives a default gate; a permit failure is returned as the
                        // creation result; a permit becomes a gate from the coordinator.
                        when (val permit = waterfallStartCoordinator?.createPermit(configRevision)) {
                            null -> NetworkRequestStartGate()
                            is CXResult.Failure -> return CreateAttempt(permit, gateWaitMs)
                            is CXResult.Success -> waterfallStartCoordinator.createGate(permit.value)
                        }
                    } else {
                        null
                    }
                    val context = auction.toBidContext(bid, gate)
                    // The LoadedAd takes the orchestration id from the context, whatever
                    // createAdapter set.
                    createAdapter(context).copy(orchestrationId = context.orchestrationId).toSuccess()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Failed to create ad", e)
            val error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                "Adapter creation failed: ${e.message}",
                e
            )
            eventTelemetryTracker.trackError(error.message, e.stackTraceToString())
            CXResult.Failure(error)
        }
        return CreateAttempt(result, gateWaitMs)
    }

    // A Waterfall bid matches only when both its ad unit id and its format extras equal this
    // loader's.
    private fun Bid.matchesWaterfallRequest(): Boolean =
        adapterExtras.getString("cloudx_ad_unit_id") == this@CXAdLoader.adUnitId &&
            adapterExtras.getString("format") == this@CXAdLoader.adType.toV2Format()

    /** Loads [adapter] within [timeoutMs]; any outcome other than a successful load destroys it. */
    private suspend fun loadAdapter(
        adapter: T,
        timeoutMs: Long = adapterLoadTimeoutMillis,
    ): CXResult<CloudXAd> {
        // Stays false unless load returns success, so the finally destroys the adapter on timeout,
        // exception, cancellation or a failed result.
        var loaded = false
        try {
            logger.d("Loading adapter (timeout=${timeoutMs}ms)")
            // adapter.load is bounded by timeoutMs; when it runs out, withTimeout throws
            // TimeoutCancellationException.
            val loadResult = withTimeout(timeoutMs) { adapter.load() }
            loaded = loadResult.isSuccess
            return loadResult
        } catch (e: TimeoutCancellationException) {
            logger.w("Load timeout ${timeoutMs}ms", e)
            return CXResult.Failure(
                CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError("Adapter load timeout after ${timeoutMs}ms", e)
            )
        } catch (e: CancellationException) {
            // Outer cancellation is rethrown; the finally still destroys the adapter.
            throw e
        } catch (e: Exception) {
            logger.e("Load failed", e)
            val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Adapter loading failed: ${e.message}", e)
            eventTelemetryTracker.trackError(error.message, e.stackTraceToString())
            return CXResult.Failure(error)
        } finally {
            // A successful load hands the adapter to the caller, who then owns destroying it.
            if (!loaded) {
                adapter.destroy()
            }
        }
    }

    // Sends the AdapterLoad metric and then updates session bidder metrics from the same duration
    // and error.
    internal fun trackAdapterLoad(
        auction: Auction,
        bid: Bid,
        durationMs: Long,
        error: CloudXError?,
        effectiveTimeoutMs: Long,
    ) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                auction.toAuctionContext(),
                auction.auctionPayload,
                auction.mediatorAttemptPayload,
                bid.bidPayload,
                durationMs,
                error?.toTelemetryError(),
            )
        )
        // effectiveTimeoutMs is the budget after the init wait, which is lower than the configured
        // timeout when init took time.
        recordBidderLoadOutcome(bid, durationMs, error, effectiveTimeoutMs)
    }

    /** No-fill errors are not recorded as bidder load failures. */
    private fun recordBidderLoadOutcome(bid: Bid, durationMs: Long, error: CloudXError?, effectiveTimeoutMs: Long) {
        // Session metrics key bidders by their bid-request string, not by network name.
        val bidder = bid.adNetwork.toBidRequestString()
        // A null error counts as a success.
        if (error == null) {
            sessionMetricsTracker.recordBidderLoadSuccess(bidder)
            return
        }
        val code = error.code.code
        // Example: a NO_FILL or ADAPTER_NO_FILL error records nothing; ADAPTER_LOAD_TIMEOUT
        // records a failure with its wire code, or the numeric code when there is none.
        if (code != CloudXErrorCode.NO_FILL.code && code != CloudXErrorCode.ADAPTER_NO_FILL.code) {
            sessionMetricsTracker.recordBidderLoadFailure(
                bidder,
                error.wireErrorCode ?: code,
                durationMs,
                effectiveTimeoutMs,
                adType.toV2Format(),
            )
        }
    }

    // A null bidder records nothing; otherwise the same no-fill filter as for load failures is
    // applied.
    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        if (bidder == null) return
        val code = error.code.code
        if (code != CloudXErrorCode.NO_FILL.code && code != CloudXErrorCode.ADAPTER_NO_FILL.code) {
            sessionMetricsTracker.recordBidderRenderFailure(
                bidder,
                error.wireErrorCode ?: code,
                latencyMs,
                adType.toV2Format(),
            )
        }
    }

    // The auction's adUnitName is preferred, and the loader's name is used when it is null; all
    // other fields are copied from the auction and bid.
    private fun Auction.toBidContext(
        bid: Bid,
        networkRequestStartGate: NetworkRequestStartGate? = null,
    ): BidContext = BidContext(
        auctionId = auctionId,
        adUnitId = this@CXAdLoader.adUnitId,
        adUnitName = adUnitName ?: this@CXAdLoader.adUnitName,
        adType = this@CXAdLoader.adType,
        auctionPayload = auctionPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        bid = bid,
        orchestrationId = orchestrationId,
        mediatorAttemptPayload = mediatorAttemptPayload,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
        origin = fillOrigin(bid.adNetwork),
        networkRequestStartGate = networkRequestStartGate,
        orchestrationOutcome = orchestrationOutcome,
        adaptiveRequest = adaptiveRequest,
        bidOutcomes = bidOutcomes,
    )

    /**
     * Runs the ad-quality gate on an optimistic fill. Returns the error to fail the pending load
     * with, or null when the fill may proceed or the wrapper revokes the ad itself.
     */
    private suspend fun evaluateAdQualityForOptimisticFill(
        loadedAd: LoadedAd<T>,
        auction: Auction,
        bid: Bid,
    ): CloudXError? {
        // Only a Blocked verdict changes the outcome; Allowed or any other verdict returns null.
        val verdict = evaluateAdQuality(loadedAd, auction, bid)
        if (verdict !is CloudXAdQualityVerdict.Blocked) return null
        logger.i("Ad-quality blocked an optimistic fill: ${bid.adNetwork.networkName} (${verdict.reason})")
        val error = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
        // The block is reported as an INTERNAL_ERROR bid loss carrying the AD_QUALITY_BLOCKED
        // error.
        notifyBidError(auction, bid, error)
        // When the wrapper provides a revoker, the ad is revoked through it and the pending load
        // still succeeds; otherwise the holder is told of the destruction and the load fails with
        // the error.
        val revoker = loadedAd.wrapper.adQualityRevoker
        if (revoker == null) {
            AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
            return error
        }
        // A null reason is passed to the revoker as an empty string.
        revoker(verdict.reason.orEmpty())
        return null
    }

    /** Asks the ad-quality gate for a verdict; a timeout or gate failure lets the ad through. */
    internal suspend fun evaluateAdQuality(
        loadedAd: LoadedAd<T>,
        auction: Auction,
        bid: Bid,
    ): CloudXAdQualityVerdict {
        // No gate means every ad is allowed without building a request.
        val gate = adQualityGateProvider() ?: return CloudXAdQualityVerdict.Allowed
        val wrapper = loadedAd.wrapper
        val request = buildAdQualityRequest(loadedAd, auction, bid)
        // The request is stored on the wrapper before evaluation, so it is there even if the gate
        // times out or throws.
        wrapper.adQualityRequest = request
        return try {
            // withTimeoutOrNull handles its own timeout, giving null and so Allowed; a
            // CancellationException caught below comes from outside this call.
            withTimeoutOrNull(gate.evaluationTimeoutMs) { evaluateWithGate(gate, request) }
                ?: CloudXAdQualityVerdict.Allowed
        } catch (e: CancellationException) {
            AdQualityGateHolder.notifyDestroyed(wrapper)
            wrapper.destroy()
            throw e
        } catch (e: LinkageError) {
            logger.e("Ad-quality gate link failure, failing open", e)
            CloudXAdQualityVerdict.Allowed
        } catch (e: Exception) {
            logger.e("Ad-quality gate threw, failing open", e)
            CloudXAdQualityVerdict.Allowed
        }
    }

    // The wrapper fills the first two request fields; a blank bid payload is sent as null.
    private fun buildAdQualityRequest(
        loadedAd: LoadedAd<T>,
        auction: Auction,
        bid: Bid,
    ): CloudXAdQualityRequest = CloudXAdQualityRequest(
        loadedAd.wrapper,
        loadedAd.wrapper,
        adType.toCloudXAdFormat(),
        adUnitId,
        adUnitName,
        loadedAd.ad.placement,
        bid.networkPlacement,
        bid.adNetwork.networkName,
        bid.id,
        auction.auctionId,
        bid.revenue,
        bid.creativeId,
        null,
        bid.bidPayload.takeIf { it.isNotBlank() },
        AdQualityGateHolder.buildRevoke(loadedAd.wrapper),
    )

    // Holds the winner context and bidder wire name; the defaults describe the state before any
    // winner.
    data class AuctionSnapshot(
        val context: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val winningBidderWireName: String? = null,
    )

    // gateWaitMs carries the init wait for budget and duration math; networkRequestStarted is only
    // set by createAndLoadAdapter.
    internal data class CreateAttempt<T>(
        val result: CXResult<T>,
        val gateWaitMs: Long,
        val networkRequestStarted: Boolean = false,
    )

    // The flow lives in the companion, so results from every CXAdLoader instance, whatever its T,
    // go to one shared stream.
    companion object {
        // replay = 0, so a collector only sees results emitted after it subscribes.
        private val _auctionResults = MutableSharedFlow<AuctionResult>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        // Exposed read-only, so emitting stays private to this class.
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults.asSharedFlow()
    }
}

package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads ads by running the load plan's standard groups as a waterfall, followed by an optional
 * post-bid attempt. CloudX attempts go through [cxAdLoader], other mediators through wrappers
 * built by [createMediatorWrapper].
 */
class OrchestratorAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    /** Fallback ad-unit name used when the load snapshot carries none. */
    private val adUnitName: String?,
    /** Ad type stored with attempt telemetry. */
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: CXAdLoader<T>,
    private val createMediatorWrapper: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> CXResult<T>,
    private val createMediatorAdLifecycleTracker: (TelemetryAuctionContext, String, OrchestrationOutcome) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val selectCandidate: suspend (List<OrchestratorAdCandidate<T>>) -> OrchestratorAdCandidate<T> = OrchestratorCandidateSelector<T>()::select,
    private val orchestrationIdProvider: () -> String = { randomUUID() },
    /**
     * Supplies the snapshot of the resolved config plus the ad-unit name. Evaluated once per
     * [load]; a [CXResult.Failure] rejects the load.
     */
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val logger: CloudXLogger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId),
) : AdLoader<T> {

    /**
     * Wire name of the bidder behind the last selected candidate; `null` when the last load
     * failed or its winner was not a CloudX attempt.
     */
    @Volatile private var lastWinningBidderWireName: String? = null

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = cxAdLoader.lastAuctionSnapshot.copy(winningBidderWireName = lastWinningBidderWireName)

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)
    }

    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = load(loadStartTimeMs, orchestrationId, loadSnapshotProvider())

    internal suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        snapshot: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        val serviceOrchestrationId = orchestrationId ?: orchestrationIdProvider()
        val outcome = OrchestrationOutcome()
        // Checked before any telemetry, so a load that is already cancelled emits no
        // orchestration-start event.
        currentCoroutineContext().ensureActive()
        // On failure the snapshot is null, and telemetry falls back to the constructor adUnitName
        // and a null configPayload.
        val loadSnapshot = (snapshot as? CXResult.Success)?.value
        val captured = Captured(
            configPayload = loadSnapshot?.configPayload,
            adUnitName = loadSnapshot?.adUnitName ?: adUnitName,
            loadSnapshot = loadSnapshot,
        )
        val selectionStartTimeMs = timeProvider.uptimeMillis()
        eventTelemetryTracker.trackOrchestrationStart(
            orchestrationId = serviceOrchestrationId,
            adUnitId = adUnitId,
            adUnitType = adType.name,
            adUnitName = captured.adUnitName,
            configPayload = captured.configPayload,
        )
        if (snapshot is CXResult.Failure) {
            logger.w("Orchestrator load rejected: ${snapshot.error.message}")
            outcome.postBidAttempted = false
            trackSelection(
                serviceOrchestrationId, captured, selectionStartTimeMs, snapshot, outcome,
            )
            return snapshot
        }
        validatePlan()?.let { failure ->
            outcome.postBidAttempted = false
            trackSelection(
                serviceOrchestrationId, captured, selectionStartTimeMs, failure, outcome,
            )
            return failure
        }
        logger.d(
            "Starting Orchestrator load with ${loadPlan.groups.size} standard groups, " +
                "postBid=${loadPlan.postBid?.mediatorName ?: "none"}",
        )
        val selectionResult = try {
            loadCandidates(
                loadStartTimeMs = loadStartTimeMs,
                loadOrchestrationId = serviceOrchestrationId,
                captured = captured,
                outcome = outcome,
            )
        } catch (cancellation: CancellationException) {
            // Reports the cancellation to telemetry, then rethrows it so structured concurrency
            // still sees it.
            trackCancelledSelection(
                serviceOrchestrationId, captured, selectionStartTimeMs, outcome,
            )
            throw cancellation
        }
        trackSelection(
            serviceOrchestrationId, captured, selectionStartTimeMs, selectionResult, outcome,
        )
        // Written on every load: a failed selection or a non-CloudX winner clears it.
        val winner = (selectionResult as? CXResult.Success)?.value
        // Resolved after trackSelection. It reads cxAdLoader's last auction, which belongs to this
        // load only when the winner is a CloudX attempt.
        lastWinningBidderWireName = winner?.let(::resolveWinningBidderWireName)
        return when (selectionResult) {
            is CXResult.Success -> CXResult.Success(
                selectionResult.value.loadedAd.copy(orchestrationId = serviceOrchestrationId),
            )

            is CXResult.Failure -> selectionResult
        }
    }

    private suspend fun loadCandidates(
        loadStartTimeMs: Long,
        loadOrchestrationId: String,
        captured: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val standardResult = loadStandardWaterfall(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = loadOrchestrationId,
            captured = captured,
            outcome = outcome,
        )
        val postBid = loadPlan.postBid
        // Without a post-bid, the standard result is returned as it is, and postBidAttempted is
        // recorded as false.
        if (postBid == null) {
            outcome.postBidAttempted = false
            return standardResult
        }
        return loadPostBid(
            postBid = postBid,
            standardResult = standardResult,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = loadOrchestrationId,
            captured = captured,
            outcome = outcome,
        )
    }

    /**
     * Reports the bidder behind a CloudX winner from [cxAdLoader]'s last auction; other mediators
     * report none.
     */
    private fun resolveWinningBidderWireName(winner: OrchestratorAdCandidate<T>): String? {
        if (winner.attempt.mediatorName == "cloudx") {
            return cxAdLoader.lastAuctionSnapshot.winningBidderWireName
        }
        return null
    }

    override fun release(loadedAd: LoadedAd<T>) {
        cxAdLoader.release(loadedAd)
    }

    override fun clearAuctionDedup(auctionId: String) {
        cxAdLoader.clearAuctionDedup(auctionId)
    }

    override fun trackExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) {
        cxAdLoader.trackExpiry(telemetry, source)
    }

    private suspend fun loadStandardWaterfall(
        loadStartTimeMs: Long,
        orchestrationId: String,
        captured: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val failures = mutableListOf<CloudXError>()
        var groupLabel = ""

        // Groups run in order. The first group to produce a candidate ends the waterfall, and
        // later groups are never tried.
        loadPlan.groups.forEachIndexed { groupIndex, group ->
            groupLabel = "${groupIndex + 1}/${loadPlan.groups.size}"
            currentCoroutineContext().ensureActive()

            logger.d(
                "Loading Orchestrator group $groupLabel with ${group.mediators.size} " +
                    "attempts",
            )

            val result = loadGroup(
                group = group,
                groupIndex = groupIndex,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                captured = captured,
                outcome = outcome,
            )
            when (result) {
                is CXResult.Success -> {
                    val candidate = result.value
                    logger.i(
                        "Selected standard mediator=${candidate.attempt.mediatorName}, " +
                            "network=${candidate.loadedAd.ad.networkName}, group=$groupLabel",
                    )
                    return candidate.toSuccess()
                }

                is CXResult.Failure -> {
                    failures += result.error
                }
            }
        }

        logger.w("Standard Orchestrator waterfall exhausted after ${failures.size} failed groups")
        // One failed group surfaces its own error. Several failed groups collapse into
        // MEDIATOR_NO_FILL.
        return collapseFailures(failures)
    }

    private suspend fun loadPostBid(
        postBid: Config.PostBid,
        standardResult: CXResult<OrchestratorAdCandidate<T>>,
        loadStartTimeMs: Long,
        orchestrationId: String,
        captured: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val standard = (standardResult as? CXResult.Success)?.value
        var retainedStandard: OrchestratorAdCandidate<T>? = null
        return try {
            // The winning standard ad's revenue becomes the post-bid floor. Without a standard
            // winner the post-bid runs with no floor.
            val floorRevenuePerImpressionUsd = standard?.loadedAd?.ad?.revenue
            logger.d(
                "Loading Post Bid mediator=${postBid.mediatorName}, " +
                    "floorRevenuePerImpressionUsd=${floorRevenuePerImpressionUsd ?: "none"}, " +
                    "retainedMediator=${standard?.attempt?.mediatorName ?: "none"}",
            )
            outcome.postBidAttempted = true
            val result = loadAttempt(
                attempt = postBid,
                loadStartTimeMs = loadStartTimeMs,
                orchestrationId = orchestrationId,
                captured = captured,
                outcome = outcome,
                floorRevenuePerImpressionUsd = floorRevenuePerImpressionUsd,
            )
            when (result) {
                is CXResult.Failure -> {
                    logger.w("Failed Post Bid mediator=${postBid.mediatorName}: ${result.error.formattedMessage}")
                    if (standard == null) {
                        // standard is null only when standardResult is a Failure, so the cast
                        // cannot fail. Two errors always collapse into a generic MEDIATOR_NO_FILL.
                        collapseFailures(listOf((standardResult as CXResult.Failure).error, result.error))
                    } else {
                        retainedStandard = standard
                        logger.i(
                            "Retained standard mediator=${standard.attempt.mediatorName} after " +
                                "Post Bid failure",
                        )
                        standard.toSuccess()
                    }
                }

                is CXResult.Success -> {
                    // Marks the post-bid candidate as the one being kept, so the standard
                    // candidate no longer matches and is released in finally.
                    retainedStandard = result.value
                    result.value.also { candidate ->
                        val ad = candidate.loadedAd.ad
                        // Only warns. A finite positive floor with a finite non-negative revenue
                        // is compared using a relative tolerance of 1e-9 × floor. For example,
                        // with a floor of 2.0 the revenue must be below 2.0 − 2e-9 to trigger the
                        // warning. The post-bid ad is kept whatever the result.
                        if (
                            floorRevenuePerImpressionUsd != null &&
                            floorRevenuePerImpressionUsd.isFinite() &&
                            floorRevenuePerImpressionUsd > 0.0 &&
                            ad.revenue.isFinite() &&
                            ad.revenue >= 0.0 &&
                            floorRevenuePerImpressionUsd - ad.revenue >
                                floorRevenuePerImpressionUsd * 1e-9
                        ) {
                            logger.w(
                                "Post Bid reported revenue below floor: " +
                                    "mediator=${postBid.mediatorName}, network=${ad.networkName}, " +
                                    "floorRevenuePerImpressionUsd=$floorRevenuePerImpressionUsd, " +
                                    "revenuePerImpressionUsd=${ad.revenue}, " +
                                    "precision=${ad.revenuePrecision}; keeping Post Bid selection",
                            )
                        }
                        logger.i(
                            "Selected Post Bid mediator=${postBid.mediatorName}, " +
                                "network=${candidate.loadedAd.ad.networkName}, " +
                                "revenue=${candidate.loadedAd.ad.revenue}, " +
                                "replacedRetainedCandidate=${standard != null}",
                        )
                    }
                    result
                }
            }
        } finally {
            // Runs on every exit path, including cancellation or an exception thrown from
            // loadAttempt. The standard candidate is kept only when the post-bid failed and the
            // standard was returned; in every other case, including a post-bid win, it is released
            // here.
            if (retainedStandard !== standard) {
                // The standard candidate was not kept, so its resources are released here.
                standard?.loadedAd?.let(::release)
                if (standard != null) {
                    logger.d("Discarded standard mediator=${standard.attempt.mediatorName} after Post Bid")
                }
            }
        }
    }

    private suspend fun loadGroup(
        group: Config.LoadGroup,
        groupIndex: Int,
        loadStartTimeMs: Long,
        orchestrationId: String,
        captured: Captured,
        outcome: OrchestrationOutcome,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val groupLabel = "${groupIndex + 1}/${loadPlan.groups.size}"
        // A concurrent queue, because async attempts finish on their own schedules and each adds
        // its success here. If a sibling fails, the ones that already loaded are still released.
        val rawCandidates = ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>()
        var selectedCandidate: OrchestratorAdCandidate<T>? = null
        return try {
            // All attempts in a group run concurrently. coroutineScope waits for every one of
            // them, so the group lasts as long as its slowest attempt, or its timeout.
            val results = coroutineScope {
                group.mediators
                    .map { attempt ->
                        async {
                            loadAttempt(
                                attempt = attempt,
                                loadStartTimeMs = loadStartTimeMs,
                                orchestrationId = orchestrationId,
                                captured = captured,
                                outcome = outcome,
                            ).also { result ->
                                if (result is CXResult.Success) rawCandidates += result.value
                            }
                        }
                    }
                    .awaitAll()
            }
            val eligible = results.mapNotNull { result -> (result as? CXResult.Success)?.value }

            if (eligible.isEmpty()) {
                val failures = results.mapNotNull { result -> (result as? CXResult.Failure)?.error }
                collapseFailures(failures)
            } else {
                // A lone eligible candidate skips the selector.
                val selected = if (eligible.size == 1) {
                    eligible.first()
                } else {
                    logger.d("Selecting ${eligible.size} candidates with the arbiter for group=$groupLabel")
                    selectCandidate(eligible)
                }
                // An implementation can return a forged or recreated candidate. Lifecycle ownership
                // follows this loader's original instance, so preserve that instance as the winner.
                selectedCandidate = eligible.firstOrNull { candidate -> candidate === selected }
                selectedCandidate
                    ?.let { candidate -> candidate.toSuccess() }
                    ?: run {
                        logger.w("The arbiter did not select a candidate for group=$groupLabel")
                        CloudXErrorCode.MEDIATOR_NO_FILL.toFailure(
                            "No Orchestrator candidate was selected",
                        )
                    }
            }
        } finally {
            // Runs after success, failure or cancellation. Every candidate that loaded is released
            // except the one returned as the group winner. On failure or cancellation
            // selectedCandidate is still null, so every loaded candidate is released.
            val losers = rawCandidates.filterNot { candidate -> candidate === selectedCandidate }
            rawCandidates.clear()
            losers.forEach { candidate -> release(candidate.loadedAd) }
            if (losers.isNotEmpty()) {
                logger.d("Discarded ${losers.size} losing candidates for group=$groupLabel")
            }
        }
    }

    private suspend fun loadAttempt(
        attempt: Config.MediatorAttempt,
        loadStartTimeMs: Long,
        orchestrationId: String,
        captured: Captured,
        outcome: OrchestrationOutcome,
        floorRevenuePerImpressionUsd: Double? = null,
    ): CXResult<OrchestratorAdCandidate<T>> {
        val timeoutMs = attempt.timeoutMs
        val attemptStartMs = timeProvider.uptimeMillis()
        val context = mediatorAuctionContext(attempt, orchestrationId, captured)
        // Holds a loaded candidate until the attempt completes, so a timed-out load is released.
        var raw: OrchestratorAdCandidate<T>? = null

        suspend fun loadSource(): CXResult<OrchestratorAdCandidate<T>> {
            // The string "cloudx" routes to cxAdLoader. Every other mediatorName goes through a
            // created wrapper.
            val result = if (attempt.mediatorName == "cloudx") {
                cxAdLoader.load(
                    loadStartTimeMs,
                    orchestrationId,
                    context.auctionId,
                    attempt.telemetryPayload,
                    outcome,
                    captured.loadSnapshot,
                )
            } else {
                executeMediatorAttempt(attempt, context, outcome, floorRevenuePerImpressionUsd)
            }
            val candidateResult: CXResult<OrchestratorAdCandidate<T>> = when (result) {
                is CXResult.Success -> CXResult.Success(OrchestratorAdCandidate(attempt, result.value))
                is CXResult.Failure -> result
            }
            if (candidateResult is CXResult.Success) {
                raw = candidateResult.value
            }
            return candidateResult
        }

        return try {
            val result = if (timeoutMs == null) {
                loadSource()
            } else {
                // Returns null when timeoutMs elapses. An ad that loaded right at the deadline is
                // still recorded in raw and released below.
                withTimeoutOrNull(timeoutMs) {
                    loadSource()
                }
            }
            // withTimeoutOrNull returns null both on a timeout and on outer cancellation. This
            // check rethrows the cancellation so it is not reported as a timeout.
            currentCoroutineContext().ensureActive()
            val attemptResult = result ?: CloudXErrorCode.MEDIATOR_TIMEOUT.toFailure(
                "${attempt.mediatorName} attempt timed out after ${timeoutMs}ms",
            )
            trackMediatorAttempt(attempt, context, attemptStartMs, attemptResult, floorRevenuePerImpressionUsd, outcome)
            // A non-null result hands the candidate's ownership to the caller, so the finally
            // block must not release it.
            if (result != null) {
                raw = null
            }
            attemptResult
        } finally {
            // raw is non-null only when loadSource produced a candidate but the timeout discarded
            // the result, or cancellation or an exception came after the load. Releasing here
            // keeps that ad from leaking.
            raw?.loadedAd?.let(::release)
        }
    }

    private suspend fun executeMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        outcome: OrchestrationOutcome,
        floorRevenuePerImpressionUsd: Double?,
    ): CXResult<LoadedAd<T>> {
        val createResult = createMediatorWrapper(
            attempt,
            createMediatorAdLifecycleTracker(attemptContext, attempt.telemetryPayload, outcome),
        )
        val wrapper = when (createResult) {
            is CXResult.Success -> createResult.value
            is CXResult.Failure -> return createResult
        }
        // The wrapper is destroyed unless it produced an ad.
        var destroyWrapper = true
        try {
            return when (val result = wrapper.load(AdWrapperLoadParams(floorRevenuePerImpressionUsd))) {
                is CXResult.Success -> {
                    val ad = result.value
                    // Cleared before building the result, so an exception after this point would
                    // leave the wrapper to the returned ad's owner rather than destroying it. The
                    // wrapper is destroyed on a creation-free failure result or on any exception
                    // thrown by load.
                    destroyWrapper = false
                    val networkName = ad.networkName
                    val telemetry = AdLoadTelemetry(
                        attemptContext.copy(
                            networkName = networkName.takeIf(String::isNotBlank),
                        ),
                        "",
                        "",
                        attempt.telemetryPayload,
                        AppBackgroundLatch.mark(),
                        null,
                    )
                    CXResult.Success(LoadedAd(wrapper, ad, telemetry, AdOrigin.EXTERNAL_MEDIATOR))
                }

                is CXResult.Failure -> result
            }
        } finally {
            if (destroyWrapper) {
                wrapper.destroy()
            }
        }
    }

    private fun mediatorAuctionContext(
        attempt: Config.MediatorAttempt,
        orchestrationId: String,
        captured: Captured,
    ): TelemetryAuctionContext {
        return TelemetryAuctionContext(
            auctionId = randomUUID(),
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adType = adType.name,
            adUnitName = captured.adUnitName,
            mediatorName = attempt.mediatorName,
            configPayload = captured.configPayload,
        )
    }

    private fun trackMediatorAttempt(
        attempt: Config.MediatorAttempt,
        attemptContext: TelemetryAuctionContext,
        attemptStartMs: Long,
        result: CXResult<OrchestratorAdCandidate<T>>,
        floorUsd: Double?,
        outcome: OrchestrationOutcome,
    ) {
        val loadedAd = (result as? CXResult.Success)?.value?.loadedAd
        // Records every attempt, including timeouts, in the outcome summary that selection
        // telemetry later reports.
        outcome.recordAttempt(loadedAd != null, loadedAd?.ad?.revenue)
        val telemetry = loadedAd?.telemetry
        val auction = telemetry?.auction ?: attemptContext
        val latencyMs = timeProvider.uptimeMillis() - attemptStartMs
        val error = (result as? CXResult.Failure)?.error
        eventTelemetryTracker.trackMediatorAttempt(
            auction,
            telemetry?.auctionPayload ?: "",
            telemetry?.bidPayload ?: "",
            latencyMs,
            loadedAd?.ad?.revenue,
            loadedAd?.ad?.revenuePrecision,
            floorUsd,
            error,
            telemetry?.mediatorAttemptPayload ?: attempt.telemetryPayload,
        )
    }

    private fun trackSelection(
        orchestrationId: String,
        captured: Captured,
        selectionStartTimeMs: Long,
        result: CXResult<OrchestratorAdCandidate<T>>,
        outcome: OrchestrationOutcome,
    ) {
        val latencyMs = timeProvider.uptimeMillis() - selectionStartTimeMs
        val breakSummary = outcome.summary()
        when (result) {
            is CXResult.Success -> {
                // A successful candidate is expected to carry telemetry, and requireNotNull throws
                // if it does not. Both CloudX and wrapper paths shown here attach telemetry.
                val telemetry = requireNotNull(result.value.loadedAd.telemetry)
                eventTelemetryTracker.trackOrchestratorSelection(
                    auction = telemetry.auction,
                    auctionPayload = telemetry.auctionPayload,
                    bidPayload = telemetry.bidPayload,
                    durationMs = latencyMs,
                    mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                    summary = breakSummary,
                    postBidAttempted = outcome.postBidAttempted,
                    priceUsd = result.value.loadedAd.ad.revenue,
                )
            }

            is CXResult.Failure -> {
                eventTelemetryTracker.trackOrchestratorSelectionFailure(
                    orchestrationId = orchestrationId,
                    adUnitId = adUnitId,
                    adUnitType = adType.name,
                    adUnitName = captured.adUnitName,
                    error = result.error,
                    durationMs = latencyMs,
                    configPayload = captured.configPayload,
                    summary = breakSummary,
                    postBidAttempted = outcome.postBidAttempted,
                )
            }
        }
    }

    private fun trackCancelledSelection(
        orchestrationId: String,
        captured: Captured,
        selectionStartTimeMs: Long,
        outcome: OrchestrationOutcome,
    ) {
        eventTelemetryTracker.trackOrchestratorSelectionFailure(
            orchestrationId = orchestrationId,
            adUnitId = adUnitId,
            adUnitType = adType.name,
            adUnitName = captured.adUnitName,
            error = CloudXError(CloudXErrorCode.LOAD_FAILED, "Orchestration cancelled"),
            durationMs = timeProvider.uptimeMillis() - selectionStartTimeMs,
            configPayload = captured.configPayload,
            summary = outcome.summary(),
            postBidAttempted = outcome.postBidAttempted == true,
        )
    }

    private fun validatePlan(): CXResult.Failure? {
        // An empty plan or an empty group fails before any attempt starts, with
        // MEDIATOR_INVALID_CONFIGURATION.
        if (loadPlan.groups.isEmpty()) {
            return invalidPlan("Orchestrator load plan has no groups")
        }

        loadPlan.groups.forEach { group ->
            if (group.mediators.isEmpty()) {
                return invalidPlan("Orchestrator load plan contains an empty group")
            }
        }

        return null
    }

    private fun invalidPlan(message: String): CXResult.Failure {
        logger.e(message)
        return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(
            message,
        )
    }

    private fun collapseFailures(failures: List<CloudXError>): CXResult.Failure {
        // With an empty list, which happens when a group's results hold no failures, this also
        // yields MEDIATOR_NO_FILL.
        return if (failures.size == 1) {
            failures.single().toFailure()
        } else {
            CloudXErrorCode.MEDIATOR_NO_FILL.toFailure(
                "No mediator produced an ad",
            )
        }
    }
}

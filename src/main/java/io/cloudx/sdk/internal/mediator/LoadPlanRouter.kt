/*
 * Routes each ad load either straight to the CloudX loader or through an orchestrator built from a
 * load plan, deciding again on every call from the current auction snapshot. Both public load
 * entry points go through one generic route method, which takes a CloudX-direct lambda and a
 * lambda that wraps a plain result into the caller's return type. Two volatile fields hold the
 * loader used last, which lastAuctionSnapshot reads, and the last plan seen, which is reused when
 * the snapshot provider fails. Release, render-failure, dedup and expiry calls go to the CloudX
 * loader whichever path served the load.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID

import kotlinx.coroutines.CoroutineScope

/**
 * Per-load router that picks CloudX Direct or an [OrchestratorAdLoader] based on
 * the current `loadSnapshotProvider()` value.
 */
internal class LoadPlanRouter<T : AdWrapper>(
    private val cxAdLoader: CXAdLoader<T>,
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val orchestratorFor: (Config.LoadPlan) -> OrchestratorAdLoader<T>,
    private val initialPlan: Config.LoadPlan? = null,
) : AdLoader<T> {

    /**
     * Starts as cxAdLoader, so lastAuctionSnapshot reports the CloudX loader until an orchestrated
     * load happens.
     */
    @Volatile
    private var lastLoader: AdLoader<T> = cxAdLoader

    /**
     * Seeded from initialPlan; a snapshot with a plan replaces it and a snapshot without one sets
     * it to null.
     */
    @Volatile
    private var lastPlan: Config.LoadPlan? = initialPlan

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = lastLoader.lastAuctionSnapshot

    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = route(loadStartTimeMs, orchestrationId,
        cloudXLoad = { snapshot ->
            cxAdLoader.load(
                loadStartTimeMs, orchestrationId, randomUUID(), loadSnapshot = snapshot,
            )
        },
        completed = { it },
    )

    /**
     * No orchestration id is passed here; under a plan, or on a provider failure, the result is
     * wrapped as Blocking.
     */
    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> = route(loadStartTimeMs, null,
        cloudXLoad = { snapshot ->
            cxAdLoader.loadOrOptimistic(scope, loadStartTimeMs, snapshot)
        },
        completed = { OptimisticOutcome.Blocking(it) },
    )

    /** Shared pick-then-orchestrate shape. `cloudXLoad` runs CloudX-direct; `completed` lifts a plain CloudX result. */
    private suspend fun <R> route(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        cloudXLoad: suspend (AuctionLoadSnapshot) -> R,
        completed: (CXResult<LoadedAd<T>>) -> R,
    ): R {
        val snapshotResult = loadSnapshotProvider()
        // A provider failure does not always mean CloudX-direct: with a cached plan the
        // orchestrator still runs and receives the Failure itself.
        if (snapshotResult is CXResult.Failure) {
            val cachedPlan = lastPlan
            if (cachedPlan == null) {
                // With no plan cached, the failure itself becomes the result, and the snapshot
                // getter points back at CloudX.
                lastLoader = cxAdLoader
                return completed(snapshotResult)
            }
            return completed(orchestrate(cachedPlan, loadStartTimeMs, orchestrationId, snapshotResult))
        }

        // The Failure branch above returned, so only Success remains.
        val snapshot = (snapshotResult as? CXResult.Success)?.value
            ?: throw NoWhenBranchMatchedException()
        val plan = snapshot.loadPlan

        // Only this branch calls cloudXLoad, so only here can loadOrOptimistic yield a
        // non-Blocking outcome.
        if (plan == null) {
            // No plan: clear the cached plan and load CloudX-direct.
            lastPlan = null
            lastLoader = cxAdLoader
            return cloudXLoad(snapshot)
        }

        // Cached before orchestrating, so a later provider failure reuses this plan.
        lastPlan = plan
        return completed(orchestrate(plan, loadStartTimeMs, orchestrationId, snapshotResult))
    }

    /** Single canonical shape for both `load` and `loadOrOptimistic` under a plan. */
    private suspend fun orchestrate(
        plan: Config.LoadPlan,
        loadStartTimeMs: Long,
        orchestrationId: String?,
        snapshotResult: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        // orchestratorFor runs on every orchestrated load; whether it returns a shared or fresh
        // instance depends on the supplied function.
        val orchestrator = orchestratorFor(plan)
        lastLoader = orchestrator
        return orchestrator.load(loadStartTimeMs, orchestrationId, snapshotResult)
    }

    /**
     * Forwarded to cxAdLoader even when an orchestrator produced the ad.
     */
    override fun release(loadedAd: LoadedAd<T>) = cxAdLoader.release(loadedAd)

    override fun recordBidderRenderFailure(
        bidder: String?,
        error: CloudXError,
        latencyMs: Long,
    ) = cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    override fun clearAuctionDedup(auctionId: String) = cxAdLoader.clearAuctionDedup(auctionId)

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        cxAdLoader.trackExpiry(telemetry, source)
}

package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope

/**
 * A loader yields LoadedAd results for one wrapper type T and owns their release.
 */
internal interface AdLoader<T : AdWrapper> {

    /**
     * Zero is the default start time and null the default orchestration id, so callers that omit
     * them still satisfy the contract.
     */
    suspend fun load(
        loadStartTimeMs: Long = 0L,
        orchestrationId: String? = null,
    ): CXResult<LoadedAd<T>>

    /**
     * Optimistic-fill load. Defaults to the blocking [load] wrapped in
     * [OptimisticOutcome.Blocking]; loaders that can defer override this.
     */
    suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long = 0L,
    ): OptimisticOutcome<T> = OptimisticOutcome.Blocking(load(loadStartTimeMs))

    /**
     * Hand back an ad obtained from load or loadOrOptimistic so the loader can free what it holds
     * for it.
     */
    fun release(loadedAd: LoadedAd<T>)

    /**
     * Arm an expiry tracker for a freshly-loaded ad. Default no-op.
     * The [source] tag identifies which fill path produced the ad.
     */
    fun trackExpiry(
        telemetry: AdLoadTelemetry?,
        source: TelemetryMetric.AdExpired.Source,
    ) = Unit

    /** The snapshot of the most recent auction. */
    val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot

    /**
     * Record a bidder whose creative failed to render after the auction had
     * already returned a winner.
     */
    fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long)

    /**
     * Drop the dedup entry for [auctionId]. Default no-op.
     */
    fun clearAuctionDedup(auctionId: String) {}
}

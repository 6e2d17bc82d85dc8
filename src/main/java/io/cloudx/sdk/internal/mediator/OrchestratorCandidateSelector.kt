/*
 * Chooses one ad out of several loaded candidates by handing their bids to an arbiter coordinator
 * and waiting for its answer. select turns each candidate into an arbiter bid, keeps the pair in
 * CandidateBid, builds the configuration and reads an orchestration id and config payload from
 * candidate telemetry. runArbiter turns the coordinator's callback into a suspend call, and the
 * returned bid id is traced back to its candidate.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Picks the winning candidate among the loaded ads by running the CX arbiter over their bids.
 * Falls back to the highest plaintext bid when the arbiter's result matches no candidate.
 */
internal class OrchestratorCandidateSelector<T : AdWrapper>(
    private val arbiterCoordinator: CXArbiterCoordinator = CXArbiterCoordinator(),
) {

    suspend fun select(candidates: List<OrchestratorAdCandidate<T>>): OrchestratorAdCandidate<T>? {
        // An empty list yields null and a single candidate is returned directly, so the arbiter
        // only runs for two or more.
        if (candidates.size <= 1) return candidates.firstOrNull()

        val bids = candidates.map { c -> CandidateBid(c, c.toArbiterBid()) }
        val config = CloudXArbiterConfiguration.Builder(bids.map(CandidateBid<T>::bid)).build()
        // Only the first candidate's telemetry supplies the orchestration id, even if later
        // candidates carry a different one.
        val orchestrationId =
            candidates.first().loadedAd.telemetry?.auction?.orchestrationId
        val configPayload = arbiterConfigPayloadToken(candidates)

        val result = runArbiter(config, orchestrationId, configPayload)

        val winner = bids.firstOrNull { it.bid.id == result.bidId }?.bid
            ?: bids.map(CandidateBid<T>::bid).highestPlaintextBid(null)
        // Matching by reference maps the chosen bid object back to its own candidate; a null
        // winner yields null.
        return bids.firstOrNull { it.bid === winner }?.candidate
    }

    /** Config payload of the first CloudX auction candidate, otherwise the first one found on any candidate. */
    private fun arbiterConfigPayloadToken(candidates: List<OrchestratorAdCandidate<T>>): String? {
        val cloudxFirst = candidates.firstOrNull { it.loadedAd.origin == AdOrigin.CLOUDX_AUCTION }
        cloudxFirst?.loadedAd?.telemetry?.auction?.configPayload?.let { return it }
        // A CloudX auction candidate without a payload falls through to a search over all
        // candidates, itself included.
        return candidates.firstNotNullOfOrNull { it.loadedAd.telemetry?.auction?.configPayload }
    }

    /**
     * The caller stays suspended until the listener's onCompleted resumes it with the result.
     */
    private suspend fun runArbiter(
        configuration: CloudXArbiterConfiguration,
        orchestrationId: String?,
        configPayloadToken: String?,
    ): CloudXArbiterResult = suspendCancellableCoroutine { cont ->
        arbiterCoordinator.run(
            configuration = configuration,
            listener = object : CloudXArbiterListener {
                override fun onCompleted(result: CloudXArbiterResult) {
                    cont.resume(result)
                }
            },
            orchestrationId = orchestrationId,
            configPayloadToken = configPayloadToken,
        )
    }

    private fun OrchestratorAdCandidate<T>.toArbiterBid(): CloudXArbiterBid {
        // Without auction telemetry the map is empty; otherwise it holds the single auctionId
        // entry.
        val auctionMap = loadedAd.telemetry?.auction?.let {
            mapOf("auctionId" to it.auctionId)
        }.orEmpty()
        // CloudX auction ads are passed as the ad itself, others as mediator name, network,
        // revenue and precision.
        return if (loadedAd.origin == AdOrigin.CLOUDX_AUCTION) {
            CloudXArbiterBid.cloudX(loadedAd.ad, auctionMap)
        } else {
            CloudXArbiterBid.custom(
                attempt.mediatorName,
                loadedAd.ad.networkName,
                loadedAd.ad.revenue,
                CloudXArbiterPrecision.of(loadedAd.ad.revenuePrecision),
                auctionMap,
            )
        }
    }

    private data class CandidateBid<T : AdWrapper>(
        val candidate: OrchestratorAdCandidate<T>,
        val bid: CloudXArbiterBid,
    )
}

package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

/**
 * One auction's answer: its [bids] in rank order plus what loading them needs. A null
 * [adapterLoadTimeoutMillis] or [postBidEnabled] leaves the loader's own value in force.
 */
internal data class Auction(
    val auctionId: String,
    val bids: List<Bid>,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val orchestrationId: String?,
    val mediatorAttemptPayload: String,
    val bidReceivedAtElapsedRealtime: Long?,
    val adapterLoadTimeoutMillis: Long?,
    val origin: FillOrigin?,
    val postBidEnabled: Boolean?,
    val adaptiveRequest: AdaptiveBannerRequest?,
    val orchestrationOutcome: OrchestrationOutcome? = null,
    val bidOutcomes: BidOutcomeCollector = BidOutcomeCollector(),
) {
    /** The config payload the auction ran under; null without an origin. */
    val configPayload: String? get() = origin?.configPayload

    /** The ad unit name the config gave; null without an origin. */
    val adUnitName: String? get() = origin?.adUnitName
}

/*
 * Bundles one auction's bid with its ad unit identity, payloads and optional fill origin, request
 * gate, orchestration and adaptive banner data into one immutable value. The bid and config
 * payloads are read from the bid and the origin rather than stored separately.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

internal data class BidContext(
    val auctionId: String,
    val adUnitId: String,
    val adUnitName: String,
    val adType: AdType,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
    val bid: Bid,
    val revenue: Double = bid.revenue,
    val orchestrationId: String? = null,
    val mediatorAttemptPayload: String = "",
    val bidReceivedAtElapsedRealtime: Long? = null,
    val origin: FillOrigin? = null,
    val networkRequestStartGate: NetworkRequestStartGate? = null,
    val orchestrationOutcome: OrchestrationOutcome? = null,
    val adaptiveRequest: AdaptiveBannerRequest? = null,
    val bidOutcomes: BidOutcomeCollector = BidOutcomeCollector(),
) {
    val bidPayload: String get() = bid.bidPayload
    val arbiterBidPayload: String? get() = bid.arbiterBidPayload
    val configPayload: String? get() = origin?.configPayload
}

package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform

/**
 * Arbiter-wrapped CloudX bid used by the arbiter flow.
 * Contains raw identifiers (adUnitId, networkName, networkPlacement, revenue, payloads).
 */
internal class CXArbiterBid(
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
    extras: Map<String, String> = emptyMap(),
) : CloudXArbiterBid(
    arbiterPlatform = CloudXArbiterPlatform.CLOUDX,
    extras = extras,
)

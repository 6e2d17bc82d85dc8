package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

/**
 * Metadata about the auction that produced the result.
 */
internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
    val auctionPayload: String = "",
    val postBid: Boolean = false,
    /**
     * Orchestration id of the auction, if one was assigned.
     */
    val orchestrationId: String? = null,
    val configPayload: String? = null
)

package io.cloudx.sdk.internal.bid

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Parsed bid response; all fields except auctionId and seatBids default, so a response can carry
 * no payload, no reason code and no non-bids.
 */
internal data class BidResponse(
    val auctionId: String,
    val seatBids: List<SeatBid>,
    val auctionPayload: String = "",
    val arbiterAuctionPayload: String? = null,
    val nbr: Int? = null,
    val seatNonBids: List<SeatNonBid> = emptyList(),
    /** [android.os.SystemClock.elapsedRealtime] when this response was received, if known. */
    val receivedAtElapsedRealtime: Long? = null,
)

/**
 * Default bid time-to-live (50 minutes).
 */
val DEFAULT_BID_TTL: Duration = 50.toDuration(DurationUnit.MINUTES)

package io.cloudx.sdk.internal.bid

/** The bids one bidder ([seat]) placed in an auction. */
internal data class SeatBid(
    val seat: String,
    val bids: List<Bid>,
)

/** A bidder ([seat]) that placed no bid, with the OpenRTB no-bid status codes it gave. */
internal data class SeatNonBid(
    val seat: String,
    val statusCodes: List<Int>,
)

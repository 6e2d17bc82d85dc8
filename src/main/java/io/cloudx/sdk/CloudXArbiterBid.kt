/*
 * The base type of the bids the arbiter compares. cloudX builds an internal bid from a CloudX ad
 * and takes its payloads from the ad's values. custom builds a bid from the revenue another
 * mediator reported. Each instance draws a random id when it is constructed, so the same ad
 * wrapped twice gets two ids.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXCustomArbiterBid
import java.util.UUID

/**
 * One bid the arbiter compares. Each bid gets a unique [id], which the arbiter's result names as
 * its bidId.
 */
open class CloudXArbiterBid(
    arbiterPlatform: CloudXArbiterPlatform,
    val extras: Map<String, String>,
) {
    /**
     * A new random UUID per instance; keep the instance so the result's bidId can be matched to
     * it.
     */
    val id: String = UUID.randomUUID().toString()
    val platform: CloudXArbiterPlatform = arbiterPlatform
    /**
     * Open so a subclass can override it; by default it is the enum's name, e.g. "CLOUDX".
     */
    open val platformName: String
        get() = platform.name

    /**
     * In cloudX, missing auction or bid payloads become empty strings, while missing arbiter
     * payloads stay null.
     */
    companion object {
        /** A bid for an ad a CloudX auction served, with the auction's payloads from its ad values. */
        @JvmStatic
        fun cloudX(ad: CloudXAd, extras: Map<String, String>): CloudXArbiterBid = CXArbiterBid(
            adUnitId = ad.adUnitId,
            networkName = ad.networkName,
            networkPlacement = ad.networkPlacement,
            revenue = ad.revenue,
            auctionPayload = ad.adValues["auction_payload"].orEmpty(),
            bidPayload = ad.adValues["bid_payload"].orEmpty(),
            arbiterAuctionPayload = ad.adValues["arbiter_auction_payload"],
            arbiterBidPayload = ad.adValues["arbiter_bid_payload"],
            extras = extras,
        )

        /** A bid for an ad another mediator loaded, priced by the [revenue] it reported. */
        @JvmStatic
        fun custom(
            mediatorName: String,
            networkName: String,
            revenue: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String>,
        ): CloudXArbiterBid = CXCustomArbiterBid(mediatorName, networkName, revenue, precision, extras)
    }
}

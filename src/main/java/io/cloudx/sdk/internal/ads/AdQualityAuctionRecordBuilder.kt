/*
 * Builds the JSON text handed to an ad-quality gate. A shared private helper puts the auction
 * context under "auction" and adds a nonempty bid payload. The impression variant adds the auction
 * payload and the bidder on top. Both return null at once when there is no auction.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import org.json.JSONObject

/**
 * The auction record an ad-quality gate gets with an ad's events, as JSON text; null when the ad
 * has no auction.
 */
internal object AdQualityAuctionRecordBuilder {

    /** The auction and the winning bid's payload. */
    fun formatAdQualityAuctionRecord(auction: TelemetryAuctionContext?, bidPayload: String?): String? =
        auction?.let { record(it, bidPayload).toString() }

    /** The click record plus the auction's payload and the winning bidder, for an impression. */
    fun buildImpressionRecord(
        auction: TelemetryAuctionContext?,
        bidPayload: String?,
        auctionPayload: String,
        bidderWireName: String?,
    ): String? = auction?.let {
        record(it, bidPayload).apply {
            // An empty auction payload is left out rather than written as an empty string.
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            bidderWireName?.let { bidder -> put("bidder", bidder) }
        }.toString()
    }

    private fun record(auction: TelemetryAuctionContext, bidPayload: String?): JSONObject =
        JSONObject().put("auction", auction.toJson()).apply {
            // A null or empty bid payload leaves the key out entirely.
            if (!bidPayload.isNullOrEmpty()) put("bidTelemetryPayload", bidPayload)
        }
}

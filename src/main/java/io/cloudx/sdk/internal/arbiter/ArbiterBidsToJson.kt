/*
 * Serializes arbiter bids for the request body, one JSON object per bid, in list order. Every bid
 * gets the common fields. A when on the concrete type then adds the CXArbiterBid or
 * CXCustomArbiterBid fields.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXCustomArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The arbiter request's "bids": each bid's id, platform and extras, with a CloudX bid's auction
 * fields and realized eCPM for its ad unit, if [store] holds one, or a custom bid's price.
 */
internal fun List<CloudXArbiterBid>.toJsonArray(store: RealizedPriceStore?): JSONArray = JSONArray().apply {
    forEach { bid -> put(bid.toJson(store)) }
}

private fun CloudXArbiterBid.toJson(store: RealizedPriceStore?): JSONObject = JSONObject().apply {
    put("id", id)
    put("platform", platform.name)
    put("platformName", platformName)
    // The extras map is copied into a nested JSON object.
    put("extras", JSONObject(extras))
    // The when has no else branch, so any other CloudXArbiterBid subtype gets only the common
    // fields.
    when (val bid = this@toJson) {
        is CXArbiterBid -> {
            put("adUnitId", bid.adUnitId)
            put("networkName", bid.networkName)
            // Optional fields are left out instead of being written as null.
            bid.networkPlacement?.let { put("networkPlacement", it) }
            put("revenue", bid.revenue)
            put("auctionPayload", bid.auctionPayload)
            put("bidPayload", bid.bidPayload)
            bid.arbiterAuctionPayload?.let { put("arbiterAuctionPayload", it) }
            bid.arbiterBidPayload?.let { put("arbiterBidPayload", it) }
            // A null store, or no entry for this ad unit, leaves out both realized fields.
            // entries() is read once for each CloudX bid.
            store?.entries()?.get(bid.adUnitId)?.let { realized ->
                put("lastRealizedEcpm", realized.cpm)
                put("lastRealizedPrecision", realized.precision)
            }
        }

        is CXCustomArbiterBid -> {
            put("networkName", bid.networkName)
            put("revenue", bid.revenue)
            // The precision is sent as its token.
            put("precision", bid.precision.token)
        }
    }
}

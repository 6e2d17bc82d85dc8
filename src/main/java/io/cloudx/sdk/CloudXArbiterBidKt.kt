/*
 * Prices bids on the device when the arbiter falls back: each bid is paired with a price, bids
 * with no price drop out, and the highest price wins.
 */
package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXCustomArbiterBid
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore

/**
 * The bid with the highest price known on the device, the first one on a tie; null when no bid
 * can be priced. A bid is priced by its own revenue per impression, or, for a CloudX bid without
 * one, by the realized eCPM [store] holds for its ad unit.
 */
internal fun List<CloudXArbiterBid>.highestPlaintextBid(store: RealizedPriceStore?): CloudXArbiterBid? =
    mapNotNull { bid -> bid.plaintextPrice(store)?.let { price -> bid to price } }
        .maxByOrNull { (_, price) -> price }
        ?.first

/**
 * Example: a CloudX bid with revenue 0 and a stored cpm of 2.5 is priced 2.5 / 1000 = 0.0025. A
 * custom bid with revenue 0 gets no price, and any other subclass is never priced.
 */
private fun CloudXArbiterBid.plaintextPrice(store: RealizedPriceStore?): Double? = when (this) {
    is CXArbiterBid -> revenue.takeIf(::isPrice)
        ?: store?.entries()?.get(adUnitId)?.cpm?.let { cpm -> cpm / 1000.0 }?.takeIf(::isPrice)
    is CXCustomArbiterBid -> revenue.takeIf(::isPrice)
    else -> null
}

/**
 * Rejects NaN, infinities, zero and negatives, so such a revenue falls through to the stored eCPM.
 */
private fun isPrice(value: Double): Boolean = value.isFinite() && value > 0.0

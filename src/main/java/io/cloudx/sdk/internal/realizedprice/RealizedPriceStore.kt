/*
 * Keeps the latest realized price per ad unit in a concurrent map, written through the
 * RealizedPriceFeed interface and read as a snapshot.
 */
package io.cloudx.sdk.internal.realizedprice

import java.util.concurrent.ConcurrentHashMap

/** An ad unit's last realized eCPM (USD) and its precision token. */
internal data class RealizedPrice(
    val cpm: Double,
    val precision: String,
)

/** Takes the price a fill of an ad unit realized. */
internal fun interface RealizedPriceFeed {
    fun record(adUnitId: String, price: RealizedPrice)
}

/** The last realized price of each ad unit this session; a newer price replaces the older. */
internal class RealizedPriceStore : RealizedPriceFeed {
    /**
     * entries copies this map, so a returned map never changes after later calls to record.
     */
    private val prices = ConcurrentHashMap<String, RealizedPrice>()

    override fun record(adUnitId: String, price: RealizedPrice) {
        prices[adUnitId] = price
    }

    /** A copy of the prices, by ad unit id. */
    fun entries(): Map<String, RealizedPrice> = HashMap(prices)
}

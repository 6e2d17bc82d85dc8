/*
 * Holds one parsed auction bid and the OpenRTB mtype enum. OpenRtbMarkupType.of maps a numeric
 * mtype to its entry and returns null for any value outside 1 to 4, so an unknown type never
 * throws.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import kotlin.time.Duration

/**
 * One bid of a [SeatBid]. [adNetwork] is the seat's network, [networkNameRaw] the seat as the
 * server sent it; [revenue] is the price per impression in USD. [adapterExtras] are handed to the
 * adapter as server extras.
 */
internal data class Bid(
    val id: String,
    val adNetwork: AdNetwork,
    val networkNameRaw: String,
    val rank: Int,
    val revenue: Double,
    val adm: String,
    val bidPayload: String,
    val arbiterBidPayload: String?,
    val adapterExtras: Bundle,
    /** How the CloudX renderer shows [adm]; CloudX bids always carry one. */
    val creativeType: CreativeType?,
    val playerConfig: PlayerConfig?,
    val effectiveTtl: Duration,
    val adomain: List<String>?,
    val mtype: OpenRtbMarkupType?,
    val networkPlacement: String?,
    val creativeId: String?,
    /** An AppLovin Waterfall bid whose selection lacks its ad unit, format or config revision. */
    val invalidWaterfallSelection: Boolean = false,
)

/** OpenRTB 2.6 `mtype`: the type of creative markup in a bid. */
internal enum class OpenRtbMarkupType(val value: Int) {
    /**
     * Each value is the OpenRTB code that of matches against.
     */
    Banner(1),
    Video(2),
    Audio(3),
    Native(4);

    companion object {
        /**
         * A linear search over the four entries: of(4) gives Native, and of(0) gives null.
         */
        fun of(value: Int): OpenRtbMarkupType? = entries.firstOrNull { it.value == value }
    }
}

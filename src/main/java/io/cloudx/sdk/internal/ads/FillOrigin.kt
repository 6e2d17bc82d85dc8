package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.config.ConfigRevision
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Describes where a wrapper came from once an ad load has completed: the config it was
 * loaded under, the ad unit, the auction and, once known, the winning bidder.
 */
internal data class FillOrigin(
    val configPayload: String?,
    val revision: ConfigRevision?,
    val generation: Int,
    val adUnitId: String,
    val adUnitName: String,
    val auctionId: String,
    val winningBidder: AdNetwork? = null,
) {
    /** Returns a copy of this origin with [bidder] as the winning bidder. */
    fun withWinner(bidder: AdNetwork): FillOrigin = copy(winningBidder = bidder)

    /**
     * Bridge from the facade-side origin struct to the telemetry-edge auction context.
     * The config payload is reported as the config version; [mediatorName] defaults to
     * "cloudx".
     */
    fun toTelemetryAuctionContext(
        adType: AdType,
        orchestrationId: String? = null,
        mediatorName: String = "cloudx",
    ): TelemetryAuctionContext = TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adType = adType.name,
        adUnitName = adUnitName,
        mediatorName = mediatorName,
        networkName = winningBidder?.networkName,
        configPayload = configPayload,
    )
}

package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd

/**
 * A loaded ad together with its wrapper and load metadata.
 *
 * [winningBidderWireName] carries the network wire name of the winning bidder,
 * or `null` when it is not known.
 */
internal data class LoadedAd<out T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    val orchestrationId: String? = null,
    val winningBidderWireName: String? = null,
)

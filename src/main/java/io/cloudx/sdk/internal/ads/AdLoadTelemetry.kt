package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * Telemetry captured at load time and passed to [AdLoader.trackExpiry].
 *
 * - [auctionPayload] is the serialized auction request.
 * - [bidPayload] is the serialized bid response.
 */
internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val mediatorAttemptPayload: String = "",
    val heldSince: BackgroundMark,
    /**
     * Origin of the loaded impression; `null` when no origin is available.
     */
    val origin: FillOrigin?,
)

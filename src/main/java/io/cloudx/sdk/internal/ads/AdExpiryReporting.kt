/*
 * Records an expired bid on two telemetry channels: first a loss event through
 * EventTelemetryTracker, then an AdExpired metric through the supplied callback.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.LossReason
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal fun reportBidExpiry(
    eventTelemetryTracker: EventTelemetryTracker,
    trackMetric: (TelemetryMetric) -> Unit,
    auction: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark,
    mediatorAttemptPayload: String = "",
) {
    // The loss reason and error are fixed, so every call reports EXPIRED with ADAPTER_AD_EXPIRED.
    eventTelemetryTracker.trackLoss(
        auction = auction,
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        lossReason = LossReason.EXPIRED,
        error = CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(),
        mediatorAttemptPayload = mediatorAttemptPayload,
    )
    // Reuses the auction and payloads from the loss event; heldSince is not sent itself but
    // converted to openedAgo by AppBackgroundLatch.foregroundedSince.
    trackMetric(
        TelemetryMetric.AdExpired(
            auction = auction,
            auctionPayload = auctionPayload,
            mediatorAttemptPayload = mediatorAttemptPayload,
            bidPayload = bidPayload,
            openedAgo = AppBackgroundLatch.foregroundedSince(heldSince),
            source = source,
        ),
    )
}

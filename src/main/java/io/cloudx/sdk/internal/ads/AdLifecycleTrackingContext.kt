package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

/**
 * What an [AdLifecycleTracker] reports one loaded ad under: its auction, the auction's request
 * and the bid's response payloads, and whether the fill came from a Google network.
 */
internal data class AdLifecycleTrackingContext(
    val auction: TelemetryAuctionContext,
    val adType: AdType,
    val requestPayload: String,
    val responsePayload: String,
    val mediatorAttemptPayload: String,
    val creativeId: String?,
    val isGoogle: Boolean,
    val orchestrationOutcome: OrchestrationOutcome?,
    val bidOutcomeCollector: BidOutcomeCollector,
)

/**
 * Build the ad-lifecycle [AdLifecycleTrackingContext] from the [BidContext].
 * The auction context comes from the fill origin when one is present;
 * otherwise it is assembled from the bid context itself.
 */
internal fun BidContext.toAdLifecycleTrackingContext(): AdLifecycleTrackingContext {
    // Copy the property into a local so the null check holds for the call below; a property read
    // twice could change between reads.
    val origin = origin
    // A present origin takes priority and its context is used whole; the fallback tags the auction
    // with mediator "cloudx" and the winning bid's network name.
    val context = origin?.toTelemetryAuctionContext(
        adType = adType,
        orchestrationId = orchestrationId,
    ) ?: TelemetryAuctionContext(
        auctionId = auctionId,
        adUnitId = adUnitId,
        orchestrationId = orchestrationId,
        adType = adType.name,
        adUnitName = adUnitName,
        mediatorName = "cloudx",
        networkName = bid.adNetwork.networkName,
    )

    // Both Google network values count as Google; every other network yields isGoogle false.
    return AdLifecycleTrackingContext(
        auction = context,
        adType = adType,
        requestPayload = auctionPayload,
        responsePayload = bidPayload,
        mediatorAttemptPayload = mediatorAttemptPayload,
        creativeId = bid.creativeId,
        isGoogle = bid.adNetwork == AdNetwork.GoogleWaterfall ||
                bid.adNetwork == AdNetwork.GoogleAdManager,
        orchestrationOutcome = orchestrationOutcome,
        bidOutcomeCollector = bidOutcomes,
    )
}

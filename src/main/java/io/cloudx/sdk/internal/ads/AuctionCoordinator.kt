/*
 * Runs a single bid auction for one ad unit and turns the outcome into either an Auction or a
 * failure. A load snapshot comes from the caller or from loadSnapshotProvider. When one is
 * present, its values replace the constructor defaults for Nefta, arbiter, bid API settings,
 * adapter timeout and post-bid, and it supplies the context the payload is built in.
 * BidSignalsProvider builds the payload, BidApi sends it, and the response's bids are flattened
 * into a rank-ordered list. Timing metrics and a bid request event are recorded along the way, and
 * a response with no bids becomes a NO_FILL failure.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.nonBidSummary
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.withContext

/**
 * Holds only read-only ad unit identity and collaborators, with no mutable state of its own, so
 * separate runAuction calls share nothing except what those collaborators keep.
 */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val arbiterEnabled: Boolean = false,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /**
     * When provided, notified via [BidTokenRefiller.onBidRequestSent] with the token
     * slots emptied by each produced BidRequestPayload.
     */
    private val bidTokenRefiller: BidTokenRefiller? = null,
    /**
     * Returns the adaptive banner size request for each bid attempt. Default: null.
     * The request is passed into the bid request payload, whose adaptive request
     * populates [Auction.adaptiveRequest].
     */
    private val adaptiveRequestProvider: () -> AdaptiveBannerRequest? = { null },
    /**
     * Supplies the load snapshot when [runAuction] is called without one. A failure
     * rejects the load and is returned by runAuction directly; null means no snapshot.
     */
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>? = { null },
) {

    private val logger = CXLogger.forAdUnit("AuctionCoordinator", adUnitId)

    // Returns Success only when at least one bid came back. Failure comes from a rejected
    // snapshot, a failed bid request, or an empty bid list. With the default loadStartTimeMs of 0,
    // the LoadToBid metric is skipped.
    suspend fun runAuction(
        auctionId: String,
        loadStartTimeMs: Long = 0,
        orchestrationId: String? = null,
        mediatorAttemptPayload: String = "",
        loadSnapshot: AuctionLoadSnapshot? = null,
    ): CXResult<Auction> {
        // Use the caller's snapshot; otherwise fall back to loadSnapshotProvider.
        // A failed provider result rejects the load.
        val snapshot: AuctionLoadSnapshot? = loadSnapshot ?: when (val snapshotResult = loadSnapshotProvider()) {
            // With no snapshot, every setting falls back to the constructor values, and no fill
            // origin or config payload is attached.
            null -> null
            is CXResult.Success -> snapshotResult.value
            is CXResult.Failure -> {
                logger.w("Load rejected: ${snapshotResult.error.message}")
                // Returning here skips all metrics, the token refiller and the bid request event,
                // so rejected loads leave no telemetry apart from this log line.
                return snapshotResult
            }
        }

        // The fill origin is only available when a snapshot was resolved.
        val origin: FillOrigin? = snapshot?.origin(adUnitId, auctionId, adUnitName)

        // For example, a load started at uptime 1000 and reaching this point at 1250 records
        // LoadToBid as 250. Zero or negative start times record nothing.
        if (loadStartTimeMs > 0) {
            val loadToBidMs = timeProvider.uptimeMillis() - loadStartTimeMs
            metricsTelemetryTracker.track(TelemetryMetric.LoadToBid(loadToBidMs))
        }

        // This timer spans only payload creation, including the possible context switch, and ends
        // at the BidToAuction metric below.
        val bidToAuctionStartTimeMs = timeProvider.uptimeMillis()

        // Adaptive banner size request for this attempt; null when not applicable.
        val adaptiveRequest = adaptiveRequestProvider()

        // Retrieve new payload token on each bid request
        val bidRequestPayload = withContext(
            context = snapshot?.bidders ?: EmptyCoroutineContext,
        ) {
            // When the snapshot's `neftaEnabled` is false, pass null; otherwise use the live provider.
            val neftaService = if (snapshot != null && !snapshot.neftaEnabled) null else neftaServiceProvider()
            // The snapshot's arbiter flag wins even when it is false. The constructor value is
            // used only when no snapshot exists.
            val effectiveArbiterEnabled = snapshot?.arbiterEnabled ?: arbiterEnabled
            // When a snapshot exists, the payload is built inside its bidders context; otherwise
            // it is built in the caller's context.
            bidSignalsProvider.createBidRequestPayload(
                auctionId = auctionId,
                adUnitId = adUnitId,
                adType = adType,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                neftaService = neftaService,
                arbiterEnabled = effectiveArbiterEnabled,
                orchestrationId = orchestrationId,
                configPayloadToken = origin?.configPayload,
                adaptiveRequest = adaptiveRequest,
            )
        }
        // Measured before the request is sent, so network time is excluded.
        metricsTelemetryTracker.track(
            TelemetryMetric.BidToAuction(timeProvider.uptimeMillis() - bidToAuctionStartTimeMs)
        )

        // The origin supplies the telemetry context when known. Otherwise one is built from this
        // coordinator's identity, with the mediator name fixed to cloudx.
        val telemetryContext = origin?.toTelemetryAuctionContext(
            adType = adType,
            orchestrationId = orchestrationId,
        ) ?: TelemetryAuctionContext(
            auctionId = auctionId,
            adUnitId = adUnitId,
            orchestrationId = orchestrationId,
            adType = adType.name,
            adUnitName = adUnitName,
            mediatorName = "cloudx",
        )

        // The refiller hears about emptied slots before the request goes out, whatever the
        // request's outcome. An empty set skips the call.
        if (bidRequestPayload.emptiedTokenSlots.isNotEmpty()) {
            bidTokenRefiller?.onBidRequestSent(bidRequestPayload.emptiedTokenSlots)
        }

        // Without a snapshot, settings is null.
        val sendAuctionResult = bidApi.requestBid(
            appKey = appKey,
            payload = bidRequestPayload,
            telemetryAuction = telemetryContext,
            settings = snapshot?.bidApiSettings,
            mediatorAttemptPayload = mediatorAttemptPayload
        )

        // A NO_FILL failure carries the origin's config payload when an origin is known.
        val sendAuctionResultError = (sendAuctionResult as? CXResult.Failure)?.error
        // Only NO_FILL failures with a known origin are rewritten. Successes, other error codes,
        // and failures without an origin pass through unchanged.
        val sendAuctionResultWithConfigPayload: CXResult<BidResponse> =
            if (origin != null && sendAuctionResultError != null &&
                sendAuctionResultError.code == CloudXErrorCode.NO_FILL
            ) {
                // A CXError is copied with its other fields intact. Any other CloudXError is
                // rebuilt as a NO_FILL CXError that keeps its message and cause.
                val decorated: CloudXError =
                    (sendAuctionResultError as? CXError)?.copy(configPayload = origin.configPayload)
                        ?: CXError(
                            CloudXErrorCode.NO_FILL,
                            sendAuctionResultError.message,
                            sendAuctionResultError.cause,
                            configPayload = origin.configPayload
                        )
                decorated.toFailure()
            } else {
                sendAuctionResult
            }

        // A failure contributes an empty auction payload so the bid request event below is still
        // tracked.
        val auctionPayload = when (sendAuctionResultWithConfigPayload) {
            is CXResult.Success -> sendAuctionResultWithConfigPayload.value.auctionPayload
            is CXResult.Failure -> ""
        }

        // Tracked once per sent request, after the response, for both success and failure.
        eventTelemetryTracker.trackBidRequest(
            auction = telemetryContext,
            auctionPayload = auctionPayload,
            mediatorAttemptPayload = mediatorAttemptPayload,
        )

        return when (sendAuctionResultWithConfigPayload) {
            is CXResult.Success -> {
                val bidResponse = sendAuctionResultWithConfigPayload.value
                // The adaptive request is taken from the built payload rather than the provider's
                // value, so the Auction reflects what was actually requested.
                val auction = bidResponse.toAuction(
                    auctionId = auctionId,
                    orchestrationId = orchestrationId,
                    mediatorAttemptPayload = mediatorAttemptPayload,
                    adaptiveRequest = bidRequestPayload.adaptiveRequest,
                    adapterLoadTimeoutMillis = snapshot?.adapterLoadTimeoutMillis,
                    origin = origin,
                    postBidEnabled = snapshot?.postBidEnabled,
                )

                // A successful response that has seat bids containing no bids still counts as no
                // fill.
                if (auction.bids.isNotEmpty()) {
                    auction.toSuccess()
                } else {
                    val summary = nonBidSummary(bidResponse)
                    // The non-bid summary is appended to the base message; the code stays NO_FILL.
                    val msg = if (summary != null) "No bids to load. $summary" else "No bids to load"
                    // configPayload is null here when no origin was resolved.
                    CXError(
                        code = CloudXErrorCode.NO_FILL,
                        message = msg,
                        cause = null,
                        configPayload = origin?.configPayload,
                    ).toFailure()
                }
            }
            is CXResult.Failure -> sendAuctionResultWithConfigPayload
        }
    }

    // Merges the bids of all seats into one list in ascending rank order. sortedBy is stable, so
    // equal ranks keep their seat order. For example, seat A with ranks 2 and 1 and seat B with
    // rank 1 yields A's rank-1 bid, then B's, then A's rank-2 bid.
    private fun BidResponse.toAuction(
        auctionId: String,
        orchestrationId: String?,
        mediatorAttemptPayload: String,
        adaptiveRequest: AdaptiveBannerRequest?,
        adapterLoadTimeoutMillis: Long?,
        origin: FillOrigin?,
        postBidEnabled: Boolean?,
    ): Auction {
        return Auction(
            auctionId = auctionId,
            bids = seatBids
                .asSequence()
                .flatMap { it.bids }
                .sortedBy { it.rank }
                .toList(),
            auctionPayload = auctionPayload,
            arbiterAuctionPayload = arbiterAuctionPayload,
            orchestrationId = orchestrationId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            bidReceivedAtElapsedRealtime = receivedAtElapsedRealtime,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            origin = origin,
            postBidEnabled = postBidEnabled,
            adaptiveRequest = adaptiveRequest,
        )
    }

}

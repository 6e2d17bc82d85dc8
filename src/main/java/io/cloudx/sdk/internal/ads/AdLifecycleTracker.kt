/*
 * Turns one auction-won ad's events into session counts, telemetry events and metrics, all keyed
 * by the tracking context's auction. Each track call copies that auction context with the
 * placement and custom data given at show time. It sends the request and bid payloads with it. Two
 * atomic flags hold the only state: shown records that an impression was tracked, and destroyed
 * lets the destroy metric fire at most once. Impression tracking also turns a Google fill's
 * per-impression revenue into eCPM for the realized price feed.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPrice
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports one auction-won ad's lifecycle to session metrics and telemetry. The revenue a Google
 * fill realizes at its impression also goes to [realizedPriceFeed].
 */
internal class AdLifecycleTracker(
    private val trackingContext: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {
    private val logger = CXLogger.forAdUnit("AdLifecycleTracker", trackingContext.auction.adUnitId)
    /**
     * Set by trackImpression and never cleared; didFireImpression reads it.
     */
    private val shown = AtomicBoolean(false)
    /**
     * Guards trackDestroyed, so several destroy paths report a single metric.
     */
    private val destroyed = AtomicBoolean(false)

    val didFireImpression: Boolean
        get() = shown.get()

    // The auction context with where and for what the publisher showed the ad.
    private fun auction(placement: String?, customData: String?): TelemetryAuctionContext =
        trackingContext.auction.copy(placement = placement, customData = customData)

    fun trackImpression(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // Set before any reporting, so didFireImpression is true even if a later tracker call
        // throws.
        shown.set(true)
        sessionMetricsTracker.recordImpression(trackingContext.adType)
        // A non-null elapsed time from the session tracker is sent as TimeToFirstAd; null sends
        // nothing.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { elapsedMs ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(elapsedMs))
        }
        // A null result means no realized revenue: nothing is recorded to the feed, and the
        // event's revenue fields are null.
        val realized = extraInfo.toRealizedRevenue()
        // Only Google fills feed the price store, and only when a feed was supplied. For example,
        // 0.0025 USD per impression becomes a cpm of 2.5. Other networks' revenue still goes into
        // the impression event.
        if (realized != null && trackingContext.isGoogle) {
            // The store keeps eCPM per ad unit; the extras give revenue per impression.
            realizedPriceFeed?.record(
                trackingContext.auction.adUnitId,
                RealizedPrice(cpm = realized.revenueUsd * 1000.0, precision = realized.precision),
            )
        }
        // Bid outcomes for this auction id are collected at impression time, and only the
        // impression event carries them.
        eventTelemetryTracker.trackImpression(
            auction = auction(placement, customData),
            auctionPayload = trackingContext.requestPayload,
            bidPayload = trackingContext.responsePayload,
            creativeId = trackingContext.creativeId,
            realizedRevenueUsd = realized?.revenueUsd,
            revenuePrecision = realized?.precision,
            mediatorAttemptPayload = trackingContext.mediatorAttemptPayload,
            postBidAttempted = trackingContext.orchestrationOutcome?.postBidAttempted,
            bidOutcomes = trackingContext.bidOutcomeCollector.takeBidOutcomes(trackingContext.auction.auctionId),
        )
    }

    /** An impression the adapter reported before the ad loaded; its impression is tracked too. */
    fun trackImpressionBeforeLoad(placement: String? = null, customData: String? = null) {
        // Only logs a warning and sends an error event naming the auction and network; it does not
        // set shown or update session counts.
        val auction = auction(placement, customData)
        logger.w("Impression reported before load (auction=${auction.auctionId})")
        eventTelemetryTracker.trackError(
            "Impression before load: auction=${auction.auctionId}, network=${auction.networkName}",
            null,
        )
    }

    /**
     * The session tracker's per-auction click counter is incremented on every call, and its new
     * value is sent with the click event.
     */
    fun trackClick(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        val auctionId = trackingContext.auction.auctionId
        eventTelemetryTracker.trackClick(
            auction = auction(placement, customData),
            auctionPayload = trackingContext.requestPayload,
            bidPayload = trackingContext.responsePayload,
            clickCount = sessionMetricsTracker.incrementAndGetClickCount(auctionId),
            creativeId = trackingContext.creativeId,
            mediatorAttemptPayload = trackingContext.mediatorAttemptPayload,
            postBidAttempted = trackingContext.orchestrationOutcome?.postBidAttempted,
        )
    }

    /**
     * Sends the reward's amount and label with the usual payloads; session metrics are not
     * touched.
     */
    fun trackReward(reward: CloudXReward, placement: String?, customData: String?, extraInfo: Bundle?) {
        eventTelemetryTracker.trackReward(
            auction = auction(placement, customData),
            auctionPayload = trackingContext.requestPayload,
            bidPayload = trackingContext.responsePayload,
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = trackingContext.creativeId,
            mediatorAttemptPayload = trackingContext.mediatorAttemptPayload,
            postBidAttempted = trackingContext.orchestrationOutcome?.postBidAttempted,
        )
    }

    /**
     * Sends both an AdapterError metric and an error event. The metric uses the mediator attempt
     * payload as its adapter name. The event's stack trace comes from the error's cause and is
     * null when there is none.
     */
    fun trackError(error: CloudXError) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auctionContext = trackingContext.auction,
                licenseKey = "",
                adapterName = trackingContext.mediatorAttemptPayload,
                adapterVersion = "",
                error = error.toTelemetryError(),
            )
        )
        eventTelemetryTracker.trackError(error.message, error.cause?.stackTraceToString())
    }

    /** Reports the ad's destruction once; later calls are ignored. */
    fun trackDestroyed(reason: String) {
        // compareAndSet flips false to true only once, so only the first reason is reported, and
        // any later call returns without sending.
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auctionContext = trackingContext.auction,
                adapterName = trackingContext.mediatorAttemptPayload,
                destroyReason = reason,
            )
        )
    }
}

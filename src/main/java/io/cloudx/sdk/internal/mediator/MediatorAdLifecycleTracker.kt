package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reports one mediator attempt's lifecycle to session metrics and telemetry, and records the
 * loaded ad in the impression registry when one is supplied.
 */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val impressionRegistry: OrchestratorImpressionRegistry? = null,
    private val mediatorAttemptPayload: String = "",
    private val orchestrationOutcome: OrchestrationOutcome? = null,
) {
    val didFireImpression: Boolean
        get() = shown.get()

    private var registrationClosed = false
    private val destroyed = AtomicBoolean(false)
    private val shown = AtomicBoolean(false)

    @Synchronized
    fun registerLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String? = null) {
        // Only the first registration counts; later calls and calls after releaseSelection()
        // return without touching the registry.
        if (registrationClosed) return
        registrationClosed = true
        // The gate closes before this check, so an attempt with no mediator name never registers
        // even if a later call would have one.
        val mediatorName = attemptContext.mediatorName ?: return
        impressionRegistry?.record(
            mediatorName = mediatorName,
            adUnitId = adInfo.mediatorAdUnitId,
            context = OrchestratorAttemptIdentity.from(attemptContext),
            adFingerprint = MediatorAdFingerprint(
                creativeId = adInfo.creativeId,
                systemPlacement = adInfo.networkPlacement,
                mediationAuctionId = mediationAuctionId,
            ),
        )
    }

    @Synchronized
    fun updateLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String? = null) {
        val mediatorName = attemptContext.mediatorName ?: return
        // Unlike registerLoadedAd, this has no gate and keys the entry by auction id, so it still
        // runs after the selection is released.
        impressionRegistry?.update(
            mediatorName = mediatorName,
            adUnitId = adInfo.mediatorAdUnitId,
            auctionId = attemptContext.auctionId,
            adFingerprint = MediatorAdFingerprint(
                creativeId = adInfo.creativeId,
                systemPlacement = adInfo.networkPlacement,
                mediationAuctionId = mediationAuctionId,
            ),
        )
    }

    // Attempt context with the placement, custom data and network reported by the mediator.
    private fun auction(data: MediatorAdLifecycleData) = attemptContext.copy(
        placement = data.placement,
        customData = data.customData,
        networkName = data.networkName,
    )

    fun trackImpression(data: MediatorAdLifecycleData) {
        // Set before any reporting so releaseSelection() on another thread keeps the registry
        // entry once an impression has started.
        shown.set(true)
        sessionMetricsTracker.recordImpression(adType)
        // TimeToFirstAd is reported only when the session tracker returns a first-impression time.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { elapsedMs ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(elapsedMs))
        }
        val context = auction(data)
        eventTelemetryTracker.trackImpression(
            auction = context,
            auctionPayload = "",
            bidPayload = "",
            creativeId = data.creativeId,
            realizedRevenueUsd = data.revenueUsd,
            revenuePrecision = data.revenuePrecision,
            mediatorAttemptPayload = mediatorAttemptPayload,
            postBidAttempted = orchestrationOutcome?.postBidAttempted,
            bidOutcomes = orchestrationOutcome?.bidOutcomes?.takeBidOutcomes(attemptContext.auctionId),
        )
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // Clicks are counted per auction id, so repeated clicks on the same ad report 1, 2, 3 and
        // so on.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        val context = auction(data)
        eventTelemetryTracker.trackClick(
            auction = context,
            auctionPayload = "",
            bidPayload = "",
            clickCount = clickCount,
            creativeId = data.creativeId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            postBidAttempted = orchestrationOutcome?.postBidAttempted,
        )
    }

    fun trackReward(reward: CloudXReward, data: MediatorAdLifecycleData) {
        val context = auction(data)
        eventTelemetryTracker.trackReward(
            auction = context,
            auctionPayload = "",
            bidPayload = "",
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = data.creativeId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            postBidAttempted = orchestrationOutcome?.postBidAttempted,
        )
    }

    fun trackLoadError(error: CloudXError) {
        // Load errors have no mediator-reported data, so the unmodified attempt context is used.
        trackError(error, attemptContext)
    }

    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) {
        trackError(error, auction(data))
    }

    private fun trackError(error: CloudXError, auction: TelemetryAuctionContext) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auctionContext = auction,
                licenseKey = "",
                adapterName = mediatorAttemptPayload,
                adapterVersion = "",
                error = error.toTelemetryError(),
            )
        )
        // The error metric is always sent first; the event carries the message and, when a cause
        // exists, its stack trace.
        eventTelemetryTracker.trackError(
            error.message,
            error.cause?.stackTraceToString(),
        )
    }

    /**
     * Closes the registration gate and, when no impression fired, forgets this
     * attempt's entry in the impression registry.
     */
    @Synchronized
    fun releaseSelection() {
        registrationClosed = true
        // An entry for an ad that was shown stays in the registry; only unshown selections are
        // forgotten.
        if (!shown.get()) {
            impressionRegistry?.forget(attemptContext.auctionId)
        }
    }

    /**
     * Emits exactly one `adapterDestroyed` metric per attempt; later calls are
     * ignored via [destroyed]. [reason] is reported as the destroy reason.
     */
    fun trackDestroyed(reason: String, data: MediatorAdLifecycleData?) {
        // compareAndSet makes this one-shot even when two threads destroy at once.
        if (!destroyed.compareAndSet(false, true)) return
        // Without mediator data, the metric falls back to the attempt context.
        val context = data?.let(::auction) ?: attemptContext
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auctionContext = context,
                adapterName = mediatorAttemptPayload,
                destroyReason = reason,
            )
        )
    }

}

/*
 * Builds one RendererTelemetryContext per bid from the bid and its auction, then forwards every
 * renderer duration or event to MetricsTelemetryTracker tagged with that same context. Create the
 * context first and hand it to MetricsRendererTelemetry.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * creativeType is taken through a safe call, so a bid without a creative type reports null here.
 */
internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adType: String,
    auctionPayload: String,
): RendererTelemetryContext = RendererTelemetryContext(
    auctionId = auctionId,
    adType = adType,
    bidId = bid.id,
    creativeType = bid.creativeType?.name,
    auctionPayload = auctionPayload,
    bidPayload = bid.bidPayload,
)

/** Sends the renderer's metrics and events as [TelemetryMetric.Renderer] for one bid. */
internal class MetricsRendererTelemetry(
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {

    override fun track(metric: String, durationMs: Long) {
        metricsTelemetryTracker.track(TelemetryMetric.Renderer(metric, context, durationMs = durationMs))
    }

    override fun track(rendererTelemetryEvent: String, rendererTelemetryMessage: String?) {
        metricsTelemetryTracker.track(
            TelemetryMetric.Renderer(rendererTelemetryEvent, context, message = rendererTelemetryMessage),
        )
    }
}

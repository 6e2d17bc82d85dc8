/*
 * Defines the sink that renderers report durations and events to, a sink that drops everything,
 * and the bid identity that MetricsRendererTelemetry attaches to each report.
 */
package io.cloudx.sdk.internal.renderer

/**
 * Telemetry sink of the renderer: durations under a metric name, and events with an optional
 * message.
 */
interface RendererTelemetry {
    fun track(metric: String, durationMs: Long)

    /**
     * The null default lets callers report a bare event name such as
     * renderer_blocked_auto_redirect.
     */
    fun track(rendererTelemetryEvent: String, rendererTelemetryMessage: String? = null)
}

/** Drops everything; for renderers created without an auction to report against. */
object NoopRendererTelemetry : RendererTelemetry {
    override fun track(metric: String, durationMs: Long) = Unit

    override fun track(rendererTelemetryEvent: String, rendererTelemetryMessage: String?) = Unit
}

/** The bid a renderer's telemetry is about. */
internal data class RendererTelemetryContext(
    val auctionId: String,
    val adType: String,
    val bidId: String,
    val creativeType: String?,
    val auctionPayload: String,
    val bidPayload: String,
)

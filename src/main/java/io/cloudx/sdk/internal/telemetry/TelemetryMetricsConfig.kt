/*
 * Plain telemetry settings with defaults: send every 60 s, queue up to 500 entries, sample rate
 * 1.0.
 */
package io.cloudx.sdk.internal.telemetry

/**
 * How metrics are sampled and batched. Only metrics named in [metrics] are sent; a metric is kept
 * when both [sampleRate] and its own sample rate let it through.
 */
data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60,
    val maxQueueSize: Int = 500,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, Metric> = emptyMap(),
) {
    /**
     * Per-metric rate, 1.0 unless the config names another.
     */
    data class Metric(val sampleRate: Double = 1.0)
}

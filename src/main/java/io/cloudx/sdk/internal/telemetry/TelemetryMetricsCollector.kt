/*
 * Buffers telemetry metrics while no tracker is attached and forwards them once one is. Each
 * public call only launches a coroutine on the scope, and the tracker and pending list are read
 * and written inside those coroutines. Attaching replays the buffer, then routes later metrics
 * straight through. Detaching drops both the tracker and the buffer.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Internal collector for tracking operational metrics/telemetry.
 * Buffers metrics until tracker is ready.
 */
internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
) {
    companion object {
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }

        private const val MAX_PENDING_METRICS = 100
    }

    private var tracker: MetricsTelemetryTracker? = null
    private val pendingMetrics = mutableListOf<TelemetryMetric>()
    private val logger = CXLogger.forComponent("TelemetryMetricsCollector")

    fun track(metric: TelemetryMetric) {
        scope.launch {
            val currentTracker = tracker
            if (currentTracker != null) {
                currentTracker.track(metric)
            } else {
                // The cap is maxPendingMetrics, 100 by default, so the 101st unattached metric is
                // logged and dropped.
                if (pendingMetrics.size < maxPendingMetrics) {
                    pendingMetrics.add(metric)
                } else {
                    logger.w("Metrics queue full, dropping metric: ${metric.name}")
                }
            }
        }
    }

    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            // Replays buffered metrics in insertion order before assigning the tracker.
            pendingMetrics.forEach { metricsTelemetryTracker.track(it) }
            pendingMetrics.clear()
            tracker = metricsTelemetryTracker
        }
    }

    fun detachTracker() {
        scope.launch {
            tracker = null
            pendingMetrics.clear()
        }
    }
}

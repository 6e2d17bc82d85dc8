/*
 * Lets a MetricsTelemetryTracker be passed wherever a (TelemetryMetric) -> Unit function is
 * expected, handing each metric straight through unfiltered.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Forwards expiry [TelemetryMetric]s to a [MetricsTelemetryTracker].
 */
internal class ExpiryTelemetryTracker(
    private val tracker: MetricsTelemetryTracker,
) : (TelemetryMetric) -> Unit {
    override fun invoke(metric: TelemetryMetric) {
        tracker.track(metric)
    }
}

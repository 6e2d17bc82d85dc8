package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Context with initialization parameters and dependencies
 * required for ad adapter initialization.
 *
 * @property context Application context
 * @property testMode Test mode flag
 * @property metricsTelemetryTracker Tracker for metrics telemetry events
 * @property eventTelemetryTracker Tracker for event telemetry events
 * @property readiness Registry tracking readiness of all adapters
 * @property onInitTriggered Callback invoked when initialization of a network is triggered
 */
internal class AdapterInitContext(
    val context: Context,
    val testMode: Boolean,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val readiness: AdapterReadinessRegistry,
    val onInitTriggered: ((AdNetwork) -> Unit)?,
)

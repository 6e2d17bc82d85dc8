/*
 * Pushes a newly applied config snapshot out to the event, metrics and crash telemetry trackers,
 * and then to the remote-log wiring. Each tracker first receives the shared config payload and
 * then its own endpoints or settings. All values are read from the current snapshot's config.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Propagates the freshly-applied [ConfigSnapshot] to every telemetry tracker (event, metrics,
 * crash) and the remote-log wiring. Pure delegation — no decisions here.
 */
internal class TelemetryRewire(
    private val event: EventTelemetryTracker,
    private val metrics: MetricsTelemetryTracker,
    private val crash: CrashTelemetryTracker,
    private val remoteLog: RemoteLogWiring,
) : ConfigRewire {

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        val cfg = current.config

        event.updatePayload(cfg.configPayload)
        // Event endpoints are built from the whole config object, while metrics and crash each
        // take a single URL field.
        event.updateEndpoints(EventTelemetryEndpoints.create(cfg))
        event.updateEventsConfig(cfg.telemetryEventsConfig)

        metrics.updatePayload(cfg.configPayload)
        metrics.updateConfig(cfg.telemetryMetricsConfig)
        metrics.updateEndpoint(cfg.sdkMetricsEndpointUrl)

        crash.updatePayload(cfg.configPayload)
        crash.updateEndpoint(cfg.sdkCrashEndpointUrl)

        // Remote-log sync runs last, after all three trackers hold the new config.
        remoteLog.sync(cfg)
    }
}

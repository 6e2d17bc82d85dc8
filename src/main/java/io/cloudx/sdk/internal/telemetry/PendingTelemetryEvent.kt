package io.cloudx.sdk.internal.telemetry

/**
 * A built event body ([event], JSON text) whose send failed, kept with the URL it goes to.
 */
internal data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
)

package io.cloudx.sdk.internal.telemetry

/**
 * How remote log lines are batched: sent every [sendIntervalSeconds] or once [maxBatchSize] lines
 * are queued; beyond [maxQueueSize] the oldest lines are dropped.
 */
data class TelemetryLogsConfig(
    val sendIntervalSeconds: Long = 30,
    val maxBatchSize: Int = 50,
    val maxQueueSize: Int = 500,
)

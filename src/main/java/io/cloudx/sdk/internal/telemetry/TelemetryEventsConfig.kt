package io.cloudx.sdk.internal.telemetry

/**
 * How events are sent: the event types sent once per auction, the retries of a failed post, and
 * the size of the store that keeps failed events for later.
 */
data class TelemetryEventsConfig(
    val oncePerAuctionEvents: Set<String> = emptySet(),
    val maxRetries: Int = 2,
    val retryBaseDelaySeconds: Double = 1.0,
    val maxPendingStoreSizeBytes: Long = 512 * 1024L,
)

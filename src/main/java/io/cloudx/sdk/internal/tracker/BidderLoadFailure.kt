package io.cloudx.sdk.internal.tracker

/**
 * A single bidder-load failure observation. [ageMs] is how long ago it occurred.
 */
data class BidderLoadFailure(
    val ageMs: Long,
    val stage: String,
    val latencyMs: Long,
    val errorCode: Int,
    val timeoutMs: Long?,
    val format: String,
)

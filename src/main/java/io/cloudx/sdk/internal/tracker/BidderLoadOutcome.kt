package io.cloudx.sdk.internal.tracker

/**
 * Per-bidder load/render outcome: bidder name, aggregate counts/ages and recorded failures.
 */
data class BidderLoadOutcome(
    val bidder: String,
    /**
     * Age (ms) of the most recent successful load, or null if there is none.
     */
    val lastSuccessAgeMs: Long?,
    /**
     * Load failures recorded for this bidder.
     */
    val loadFailures: Int,
    /**
     * Render failures recorded for this bidder.
     */
    val renderFailures: Int,
    /**
     * Retained load failures; the counts can exceed the size of this list.
     */
    val failures: List<BidderLoadFailure>,
)

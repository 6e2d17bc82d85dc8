/*
 * Mutable counts, last-success uptime and a deque of failure records, paralleling
 * BidderLoadOutcome's fields.
 */
package io.cloudx.sdk.internal.tracker

import kotlin.collections.ArrayDeque

/** Per-bidder accumulator of load/render outcomes. */
internal class MutableBidderOutcome {
    var hasSucceeded = false
    /**
     * Read with hasSucceeded; 0L alone cannot signal no success.
     */
    var lastSuccessAtUptimeMs = 0L
    var loadFailures = 0
    var renderFailures = 0
    val failures = ArrayDeque<BidderLoadFailureRecord>()
}

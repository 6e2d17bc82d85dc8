/*
 * Keys the outcomes by auction id in insertion order and stamps each row with its auction payload.
 * Both methods take the same lock, so outcomes set from auction threads and the take at impression
 * time don't interleave.
 */
package io.cloudx.sdk.internal.telemetry

/**
 * The bid outcomes of the auctions behind one ad (one auction, or every CloudX auction of an
 * orchestration), held until the impression takes them.
 */
internal class BidOutcomeCollector {
    private val lock = Any()
    private val byAuction = LinkedHashMap<String, List<TelemetryBidOutcome>>()

    /** Replaces the outcomes of [auctionId]; each row carries [auctionPayload]. */
    fun setBidOutcomes(auctionId: String, auctionPayload: String, outcomes: List<TelemetryBidOutcome>) {
        synchronized(lock) {
            // Setting an auction id again replaces its list but keeps the auction's first position
            // in the map's order.
            byAuction[auctionId] = outcomes.map { it.copy(auctionPayload = auctionPayload) }
        }
    }

    /**
     * Every outcome held, once: afterwards the collector is empty. Only the auction that served
     * ([servedAuctionId]) keeps its SERVED row; another auction's winner was loaded but not shown.
     */
    fun takeBidOutcomes(servedAuctionId: String): List<TelemetryBidOutcome> = synchronized(lock) {
        // For example, auctions A and B each hold a SERVED row and A served: A's row stays SERVED
        // and B's becomes LOADED_NOT_SHOWN. With an unknown servedAuctionId, every SERVED row is
        // rewritten.
        val rows = byAuction.flatMap { (auctionId, outcomes) ->
            if (auctionId == servedAuctionId) {
                outcomes
            } else {
                outcomes.map {
                    if (it.outcome == TelemetryBidOutcome.Outcome.SERVED) {
                        it.copy(outcome = TelemetryBidOutcome.Outcome.LOADED_NOT_SHOWN)
                    } else {
                        it
                    }
                }
            }
        }
        byAuction.clear()
        rows
    }
}

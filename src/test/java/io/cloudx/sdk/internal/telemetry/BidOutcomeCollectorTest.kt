/*
 * Tests BidOutcomeCollector. setBidOutcomes stores each auction's outcomes under a key.
 * takeBidOutcomes returns every stored outcome stamped with its auction id, keeps SERVED only for
 * the entry whose key it is given, and then empties the collector.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome.Outcome
import org.junit.Assert.assertEquals
import org.junit.Test

class BidOutcomeCollectorTest {

    @Test
    fun onlyTheServingAuctionKeepsItsServedRowAndOutcomesAreTakenOnce() {
        val collector = BidOutcomeCollector()
        collector.setBidOutcomes("a1", "auctionA", listOf(
            TelemetryBidOutcome("bidA1", Outcome.SERVED),
            TelemetryBidOutcome("bidA2", Outcome.FAILED_LOAD),
        ))
        collector.setBidOutcomes("a2", "auctionB", listOf(TelemetryBidOutcome("bidB1", Outcome.SERVED)))

        // Taking with key a1 leaves auctionA's rows as they were set. auctionB's SERVED row is
        // reported as LOADED_NOT_SHOWN.
        assertEquals(
            listOf(
                TelemetryBidOutcome("bidA1", Outcome.SERVED, "auctionA"),
                TelemetryBidOutcome("bidA2", Outcome.FAILED_LOAD, "auctionA"),
                TelemetryBidOutcome("bidB1", Outcome.LOADED_NOT_SHOWN, "auctionB"),
            ),
            collector.takeBidOutcomes("a1"),
        )
        // A second take finds nothing, so each outcome is reported at most once.
        assertEquals(emptyList<TelemetryBidOutcome>(), collector.takeBidOutcomes("a1"))

        // A mediator's impression (an auction id no CloudX auction has) leaves no SERVED row.
        collector.setBidOutcomes("a3", "auctionC", listOf(TelemetryBidOutcome("bidC1", Outcome.SERVED)))
        assertEquals(Outcome.LOADED_NOT_SHOWN, collector.takeBidOutcomes("mediator-attempt").single().outcome)
    }
}

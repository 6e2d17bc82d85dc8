package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.telemetry.BidOutcomeCollector

/** Load attempts and bid outcomes recorded during a mediation orchestration. */
internal class OrchestrationOutcome {
    val bidOutcomes = BidOutcomeCollector()

    private val lock = Any()
    private var attempts = 0
    private var loads = 0
    private var loadPriceSum = 0.0

    @Volatile var postBidAttempted: Boolean? = null

    /**
     * Every call counts as one attempt; only loaded attempts add to the load count and price sum.
     */
    fun recordAttempt(loaded: Boolean, priceUsd: Double?) = synchronized(lock) {
        attempts += 1
        if (loaded) {
            loads += 1
            // Only finite, non-negative prices count towards the sum.
            priceUsd?.takeIf { it.isFinite() && it >= 0.0 }?.let { loadPriceSum += it }
        }
    }

    /**
     * Taking the lock makes the three counts one consistent snapshot.
     */
    fun summary(): Summary = synchronized(lock) {
        Summary(attempts, loads, loadPriceSum)
    }

    data class Summary(val attemptCount: Int, val attemptLoadCount: Int, val attemptLoadPriceSum: Double)
}

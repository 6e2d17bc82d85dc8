/*
 * Tracks one ad session's metrics. These are the session's elapsed time, impression counts per ad
 * type, click counts per auction id, and each bidder's recent load and render failures. Every
 * public method is synchronized on the tracker, so the maps and the first-impression flag share
 * one lock; the private helpers run only inside those calls. Recording methods store raw uptime
 * stamps and counters. getMetrics and getBidderLoadOutcomes later turn those stamps into durations
 * and ages against the current uptime. A successful bidder load wipes that bidder's failure
 * counters and history.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.TimeUnit

internal class SessionMetricsTracker(
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    /**
     * Captured at construction, so the session clock starts when the tracker is built and every
     * duration is measured from this baseline.
     */
    private val sessionStartUptimeMs = timeProvider.uptimeMillis()
    private var firstImpressionRecorded = false
    /**
     * withDefault only affects getValue, which returns 0 for an absent key; indexing with [] would
     * still yield null.
     */
    private val impressionCounts = mutableMapOf<AdType, Int>().withDefault { 0 }
    private val clickCountsByAuctionId = mutableMapOf<String, Int>().withDefault { 0 }
    private val bidderLoadOutcomes = mutableMapOf<String, MutableBidderOutcome>()

    @Synchronized
    fun maybeRecordFirstImpression(): Long? {
        if (firstImpressionRecorded) {
            return null
        }

        firstImpressionRecorded = true
        // Only the first call returns the elapsed time. For example, a start at 1000 and a call at
        // 4500 return 3500, and every later call returns null.
        return timeProvider.uptimeMillis() - sessionStartUptimeMs
    }

    @Synchronized
    fun recordImpression(adType: AdType) {
        impressionCounts[adType] = impressionCounts.getValue(adType) + 1
    }

    @Synchronized
    fun incrementAndGetClickCount(auctionId: String): Int {
        // The first click for an auction returns 1, the next returns 2, and so on; each auction id
        // counts separately.
        val updatedCount = clickCountsByAuctionId.getValue(auctionId) + 1
        clickCountsByAuctionId[auctionId] = updatedCount
        return updatedCount
    }

    @Synchronized
    fun getMetrics(): SessionMetrics {
        // toSeconds truncates before toFloat, so 2999 ms becomes 2.0 and the fraction is lost.
        val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(
            timeProvider.uptimeMillis() - sessionStartUptimeMs
        ).toFloat()

        // The total sums every stored type, so it counts any ad type recorded but not broken out
        // in the fields below.
        return SessionMetrics(
            totalImpressionCount = impressionCounts.values.sum(),
            bannerImpressionCount = impressionCounts.getValue(AdType.AdView.Banner),
            mrecImpressionCount = impressionCounts.getValue(AdType.AdView.MREC),
            interstitialImpressionCount = impressionCounts.getValue(AdType.Interstitial),
            appOpenImpressionCount = impressionCounts.getValue(AdType.AppOpen),
            rewardedImpressionCount = impressionCounts.getValue(AdType.Rewarded),
            nativeImpressionCount = impressionCounts.getValue(AdType.Native),
            durationSeconds = durationSeconds
        )
    }

    private fun outcomeForBidder(bidder: String): MutableBidderOutcome {
        return bidderLoadOutcomes.getOrPut(bidder) { MutableBidderOutcome() }
    }

    private fun appendFailure(
        outcome: MutableBidderOutcome,
        stage: String,
        latencyMs: Long,
        errorCode: Int,
        timeoutMs: Long?,
        format: String
    ) {
        // Newest failures go to the front, so removeLast below trims the oldest and the list stays
        // in newest-first order.
        outcome.failures.addFirst(
            BidderLoadFailureRecord(
                occurredAtUptimeMs = timeProvider.uptimeMillis(),
                stage = stage,
                latencyMs = latencyMs,
                errorCode = errorCode ,
                timeoutMs = timeoutMs,
                format = format
            )
        )
        // Keep only the 10 most recent failures per bidder.
        while (outcome.failures.size > 10) {
            outcome.failures.removeLast()
        }
    }

    @Synchronized
    fun recordBidderLoadFailure(
        bidder: String,
        errorCode: Int,
        latencyMs: Long,
        timeoutMs: Long,
        format: String
    ) {
        // Blank bidder names are ignored, so they never create an entry in bidderLoadOutcomes.
        if (bidder.isBlank()) {
            return
        }
        val outcome = outcomeForBidder(bidder)
        outcome.loadFailures += 1
        appendFailure(
            outcome = outcome,
            stage = "load",
            latencyMs = latencyMs,
            errorCode = errorCode,
            timeoutMs = timeoutMs,
            format = format
        )
    }

    @Synchronized
    fun recordBidderRenderFailure(
        bidder: String,
        errorCode: Int,
        latencyMs: Long,
        format: String
    ) {
        if (bidder.isBlank()) {
            return
        }
        val outcome = outcomeForBidder(bidder)
        // Render failures are stored with a null timeout, which separates them from load failures
        // along with the stage label.
        outcome.renderFailures += 1
        appendFailure(
            outcome = outcome,
            stage = "render",
            latencyMs = latencyMs,
            errorCode = errorCode,
            timeoutMs = null,
            format = format
        )
    }

    @Synchronized
    fun recordBidderLoadSuccess(bidder: String) {
        if (bidder.isBlank()) {
            return
        }
        val outcome = outcomeForBidder(bidder)
        outcome.hasSucceeded = true
        outcome.lastSuccessAtUptimeMs = timeProvider.uptimeMillis()
        // Reset current streak after a successful load/render path.
        outcome.loadFailures = 0
        outcome.renderFailures = 0
        outcome.failures.clear()
    }

    @Synchronized
    fun getBidderLoadOutcomes(): List<BidderLoadOutcome> {
        val nowUptimeMs = timeProvider.uptimeMillis()
        // Sorting by bidder name gives an alphabetical, stable output order. Negative ages from
        // clock differences are clamped to 0.
        return bidderLoadOutcomes
            .toSortedMap()
            .map { (bidder, outcome) ->
                val timeSinceSuccess = if (outcome.hasSucceeded) {
                    (nowUptimeMs - outcome.lastSuccessAtUptimeMs).coerceAtLeast(0L)
                } else {
                    null
                }
                // All ages use the single nowUptimeMs snapshot. For example, a failure stamped at
                // 10000 reads with now 12500 as ageMs 2500.
                BidderLoadOutcome(
                    bidder = bidder,
                    lastSuccessAgeMs = timeSinceSuccess,
                    loadFailures = outcome.loadFailures,
                    renderFailures = outcome.renderFailures,
                    failures = outcome.failures.map { failure ->
                        BidderLoadFailure(
                            ageMs = (nowUptimeMs - failure.occurredAtUptimeMs).coerceAtLeast(0L),
                            stage = failure.stage,
                            latencyMs = failure.latencyMs,
                            errorCode = failure.errorCode,
                            timeoutMs = failure.timeoutMs,
                            format = failure.format
                        )
                    }
                )
            }
    }
}

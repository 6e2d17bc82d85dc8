package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.failureOrNull
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.measureTimedValue
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Walks bids in order. Returns the first [LoadedAd] the ad-quality gate does not block. */
internal suspend fun <T : AdWrapper> CXAdLoader<T>.loadWinner(auction: Auction): CXResult<LoadedAd<T>> {
    if (auction.bids.isEmpty()) {
        return CloudXErrorCode.NO_FILL.toFailure("No bids to load")
    }

    // Taken once before the walk so the winner notification covers backgrounding across every
    // attempt.
    val attemptBackgroundMark = AppBackgroundLatch.mark()
    var lastError: CloudXError? = null
    var stoppedEarly = false
    val bids = auction.bids
    val failedBids = mutableListOf<Bid>()

    for (bidIndex in bids.indices) {
        // Checked before each bid so a cancelled load stops the walk instead of starting another
        // adapter.
        currentCoroutineContext().ensureActive()

        val bid = bids[bidIndex]
        val elapsed = measureTimedValue {
            createAndLoadAdapter(auction, bid)
        }

        val attempt = elapsed.value
        val result = attempt.result

        // Gate wait time is subtracted so adapter load telemetry reflects only the network's own
        // load.
        val measuredAdapterTime = loadDurationExcludingGate(elapsed.duration, attempt.gateWaitMs)
        trackAdapterLoad(
            auction = auction,
            bid = bid,
            durationMs = measuredAdapterTime,
            error = result.failureOrNull(),
            effectiveTimeoutMs = remainingLoadBudgetMs(auction, attempt.gateWaitMs),
        )

        if (result is CXResult.Success) {
            val ad = result.value
            logger.i("Loaded: ${bid.adNetwork.networkName} (rank=${bid.rank})")

            // Skip evaluation entirely when no gate is configured.
            val verdict = if (adQualityGateProvider() == null) CloudXAdQualityVerdict.Allowed
                else evaluateAdQuality(ad, auction, bid)

            if (verdict !is CloudXAdQualityVerdict.Blocked) {
                // Allowed (or no gate present): commit and return.
                val remainingBids = bids.drop(bidIndex + 1)
                // Bids after the winner were never tried; they are registered separately from the
                // failed ones.
                registerBidOutcomes(auction, bid, failedBids, remainingBids)
                // The winner is notified before the losers.
                val winnerTelemetry = notifyWinner(auction, bid, attemptBackgroundMark)
                notifyLosers(auction, remainingBids)
                return ad.copy(telemetry = winnerTelemetry).toSuccess()
            }

            // Gate said Blocked. Destroy the underlying wrapper, treat the same as a load failure
            // for the rank-walk -> try the next bid.
            logger.i("Ad-quality blocked: ${bid.adNetwork.networkName} (${verdict.reason})")
            // A blocked ad is destroyed here because it is never returned; the holder is told
            // first.
            AdQualityGateHolder.notifyDestroyed(ad.wrapper)
            ad.wrapper.destroy()
            // Falls through to the Failure check, which does not match a Success, so the loop
            // moves to the next bid.
            failedBids.add(bid)
            val blockError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
            lastError = blockError
            notifyBidError(auction, bid, blockError)
        }

        // Load failure returned by createAndLoadAdapter.
        if (result is CXResult.Failure) {
            val error = result.error
            logger.w("Failed: ${bid.adNetwork.networkName} (rank=${bid.rank})")
            lastError = error
            failedBids.add(bid)
            notifyBidError(auction, bid, error)

            // An AppLovin waterfall failure after its network request started ends the walk;
            // the remaining bids are reported as losers.
            if (bid.adNetwork == AdNetwork.AppLovinWaterfall &&
                attempt.networkRequestStarted
            ) {
                // Bids after the stopping point are reported as losers, not failures, since they
                // were never loaded.
                val losers = bids.drop(bidIndex + 1)
                notifyLosers(auction, losers)
                stoppedEarly = true
                break
            }
        }
    }

    // Single-bid auctions and walks stopped early keep the last underlying error instead of a
    // generic NO_FILL.
    if (bids.size == 1 || stoppedEarly) {
        // With several bids and no early stop, individual errors are collapsed into NO_FILL; e.g.
        // three failed bids give "all 3 candidates failed".
        val finalError = lastError
        if (finalError != null) return finalError.toFailure()
    }
    return CloudXErrorCode.NO_FILL.toFailure("No fill - all ${bids.size} candidates failed to load")
}

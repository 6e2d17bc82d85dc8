package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

/**
 * Common fields of a fill held by a coordinator. It is either already loaded or still loading. The
 * two subclasses only forward these values, so a new field has to be added to both constructors in
 * the same position.
 */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    val createdAt: Long,
    val ttlMs: Long,
    val originatingActivity: Activity?,
    val source: String = "preserved",
    /** True when [ttlMs] was taken from the winning bid's remaining TTL. */
    val bidDeadlineBinding: Boolean = false,
    /** Wire name of the winning auction's bidder. */
    val winningBidderWireName: String? = null,
    /** Payload describing mediator attempts; empty when there is none. */
    val mediatorAttemptPayload: String = "",
    val origin: FillOrigin?,
    val adType: AdType,
    /** Whether this fill came from the CloudX auction or a configured mediator. */
    val adOrigin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
) {
    /** One-shot CAS to claim the per-fill commit-debit slot — at most one commit path debits. */
    private val commitDebitClaimed = AtomicBoolean(false)
    /**
     * Returns true to exactly one caller over the entry's lifetime, even under concurrent commits.
     * Later callers get false and must not debit again.
     */
    fun claimCommitDebit(): Boolean = commitDebitClaimed.compareAndSet(false, true)

    /**
     * Background mark of this fill while it is held in the inventory pool. Set to
     * [AppBackgroundLatch.mark] on creation and updatable from within the SDK.
     */
    @Volatile
    var heldSince: BackgroundMark = AppBackgroundLatch.mark()
        /**
         * The setter is internal so only SDK code can reset the mark, for example when the fill is
         * re-pooled. The field is volatile so a reader on another thread sees the latest mark.
         */
        internal set

    /**
     * Entry whose ad load has finished.
     */
    class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        source: String = "preserved",
        bidDeadlineBinding: Boolean = false,
        winningBidderWireName: String? = null,
        mediatorAttemptPayload: String = "",
        origin: FillOrigin?,
        adType: AdType,
        adOrigin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    ) : FillEntry(
        wrapper, auctionContext, auctionPayload, bidPayload, auctionId,
        createdAt, ttlMs, originatingActivity, source, bidDeadlineBinding,
        winningBidderWireName, mediatorAttemptPayload, origin, adType, adOrigin,
    )

    /**
     * Entry whose ad is still loading. Consumers read the result by awaiting pendingLoad.
     */
    class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity?,
        val pendingLoad: Deferred<CXResult<CloudXAd>>,
        source: String = "preserved",
        bidDeadlineBinding: Boolean = false,
        winningBidderWireName: String? = null,
        mediatorAttemptPayload: String = "",
        origin: FillOrigin?,
        adType: AdType,
        adOrigin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    ) : FillEntry(
        wrapper, auctionContext, auctionPayload, bidPayload, auctionId,
        createdAt, ttlMs, originatingActivity, source, bidDeadlineBinding,
        winningBidderWireName, mediatorAttemptPayload, origin, adType, adOrigin,
    )
}

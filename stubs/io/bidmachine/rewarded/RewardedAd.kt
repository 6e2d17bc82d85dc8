// Stand-in for BidMachine's rewarded ad (io.bidmachine.rewarded), which no registry serves: loads its bid
// payload (one containing "nofill" fails); show reports impression, click, reward and close, once.
package io.bidmachine.rewarded

import android.content.Context
import io.bidmachine.StandInAuction
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

class RewardedRequest private constructor(val bidPayload: String) {
    class Builder {
        private var bidPayload = ""

        fun setBidPayload(bidPayload: String): Builder = apply { this.bidPayload = bidPayload }
        fun build(): RewardedRequest = RewardedRequest(bidPayload)
    }
}

interface RewardedListener {
    fun onAdLoaded(ad: RewardedAd)
    fun onAdLoadFailed(ad: RewardedAd, bmError: BMError)
    fun onAdShowFailed(ad: RewardedAd, bmError: BMError)
    fun onAdImpression(ad: RewardedAd)
    fun onAdClicked(ad: RewardedAd)
    fun onAdRewarded(ad: RewardedAd)
    fun onAdClosed(ad: RewardedAd, finished: Boolean)
    fun onAdExpired(ad: RewardedAd)
}

class RewardedAd(context: Context) {
    private var listener: RewardedListener? = null
    private var shown = false
    /**
     * Always false here, while BidMachine reports a loaded ad's expiry.
     */
    val isExpired: Boolean = false
    var auctionResult: AuctionResult? = null
        private set

    fun setListener(listener: RewardedListener?) {
        this.listener = listener
    }

    fun load(request: RewardedRequest) = StandInAuction.answer(
        request.bidPayload,
        onLoaded = { auctionResult = it; listener?.onAdLoaded(this) },
        onFailed = { listener?.onAdLoadFailed(this, it) },
    )

    fun canShow(): Boolean = auctionResult != null && !shown

    /**
     * Nothing is displayed here, while BidMachine opens a full-screen ad and reports a click only
     * when the user taps.
     */
    fun show() {
        shown = true
        StandInAuction.post {
            listener?.onAdImpression(this)
            listener?.onAdClicked(this)
            listener?.onAdRewarded(this)
            listener?.onAdClosed(this, true)
        }
    }

    fun destroy() {
        listener = null
    }
}

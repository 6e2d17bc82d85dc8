// Stand-in for BidMachine's interstitial (io.bidmachine.interstitial), which no registry serves: loads its bid
// payload (one containing "nofill" fails); show reports impression, click and close, once.
package io.bidmachine.interstitial

import android.content.Context
import io.bidmachine.StandInAuction
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

class InterstitialRequest private constructor(val bidPayload: String) {
    class Builder {
        private var bidPayload = ""

        fun setBidPayload(bidPayload: String): Builder = apply { this.bidPayload = bidPayload }
        fun build(): InterstitialRequest = InterstitialRequest(bidPayload)
    }
}

interface InterstitialListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)
    fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError)
    fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError)
    fun onAdImpression(interstitialAd: InterstitialAd)
    fun onAdClicked(interstitialAd: InterstitialAd)
    fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean)
    fun onAdExpired(interstitialAd: InterstitialAd)
}

class InterstitialAd(context: Context) {
    private var listener: InterstitialListener? = null
    private var shown = false
    /**
     * Always false here, while BidMachine reports a loaded ad's expiry.
     */
    val isExpired: Boolean = false
    var auctionResult: AuctionResult? = null
        private set

    fun setListener(listener: InterstitialListener?) {
        this.listener = listener
    }

    fun load(request: InterstitialRequest) = StandInAuction.answer(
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
            listener?.onAdClosed(this, true)
        }
    }

    fun destroy() {
        listener = null
    }
}

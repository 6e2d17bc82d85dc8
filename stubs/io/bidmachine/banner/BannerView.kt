// Stand-in for BidMachine's banner (io.bidmachine.banner), which no registry serves: a view that loads its bid
// payload (one containing "nofill" fails), reports the impression when first attached to a window and a click
// when clicked.
package io.bidmachine.banner

import android.content.Context
import android.widget.FrameLayout
import io.bidmachine.StandInAuction
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

enum class BannerSize { Size_320x50, Size_300x250 }

class BannerRequest private constructor(val size: BannerSize?, val bidPayload: String) {
    class Builder {
        private var size: BannerSize? = null
        private var bidPayload = ""

        fun setSize(size: BannerSize): Builder = apply { this.size = size }
        fun setBidPayload(bidPayload: String): Builder = apply { this.bidPayload = bidPayload }
        fun build(): BannerRequest = BannerRequest(size, bidPayload)
    }
}

interface BannerListener {
    fun onAdLoaded(ad: BannerView)
    fun onAdLoadFailed(ad: BannerView, error: BMError)
    fun onAdImpression(ad: BannerView)
    fun onAdShowFailed(ad: BannerView, error: BMError)
    fun onAdClicked(ad: BannerView)
    fun onAdExpired(ad: BannerView)
}

class BannerView(context: Context) : FrameLayout(context) {
    private var listener: BannerListener? = null
    private var impressed = false
    var auctionResult: AuctionResult? = null
        private set

    init {
        setOnClickListener { if (auctionResult != null) listener?.onAdClicked(this) }
    }

    fun setListener(listener: BannerListener?) {
        this.listener = listener
    }

    fun load(request: BannerRequest) = StandInAuction.answer(
        request.bidPayload,
        onLoaded = { result ->
            auctionResult = result
            listener?.onAdLoaded(this)
        },
        onFailed = { listener?.onAdLoadFailed(this, it) },
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (auctionResult == null || impressed) return
        impressed = true
        listener?.onAdImpression(this)
    }

    fun destroy() {
        listener = null
    }
}

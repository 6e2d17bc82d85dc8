// Stand-in for Google Mobile Ads' native AdLoader, which no registry serves: loads a native ad for its ad unit
// id (one containing "nofill" fails) and hands it the loader's AdListener for impressions and clicks.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(
    private val adUnitId: String,
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    /**
     * The request is not read here, whereas Google Mobile Ads sends its targeting with the load.
     */
    fun loadAd(request: AdRequest) = StandIn.post {
        if (StandIn.fills(adUnitId)) {
            onLoaded?.onNativeAdLoaded(NativeAd(adListener, StandIn.response()))
        } else {
            adListener?.onAdFailedToLoad(StandIn.noFill())
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { onLoaded = listener }
        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }
        fun build(): AdLoader = AdLoader(adUnitId, onLoaded, adListener)
    }
}

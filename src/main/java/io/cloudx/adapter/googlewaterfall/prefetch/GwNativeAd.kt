/*
 * Holds the types for prefetching Google native ads through an AdLoader, whose single listener
 * reports load failures, impressions and clicks but not the ad. The listener forwards to
 * NativeLoadCallbacks, and GwNativeAd carries the hooks that a served ad's events are routed to.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd

/**
 * A prefetched native ad. Google reports its impression and clicks to the AdLoader's listener, so
 * they reach whoever set [onImpression] and [onClick] through the [owner] loader, which the wrapper
 * keeps alive once served.
 */
internal class GwNativeAd(val ad: NativeAd) {
    var owner: NativeLoader? = null
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
}

/** What a [NativeLoader]'s AdLoader reports. */
internal interface NativeLoadCallbacks {
    /**
     * NativeLoaderListener never calls onNativeLoaded. Only failures, impressions and clicks pass
     * through it.
     */
    fun onNativeLoaded(ad: NativeAd)
    fun onImpression()
    fun onClick()
    fun onFailed(errorCode: Int, responseInfo: ResponseInfo?)
}

/** The AdLoader's listener: load failures, impressions and clicks go to [callbacks]. */
internal class NativeLoaderListener(private val callbacks: NativeLoadCallbacks) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) = callbacks.onFailed(error.code, error.responseInfo)
    override fun onAdImpression() = callbacks.onImpression()
    override fun onAdClicked() = callbacks.onClick()
}

// Stand-in for Google Mobile Ads' native ad (com.google.android.gms.ads.nativead), which no registry serves:
// fixed text assets and a plain icon; recordImpression reports the impression and paid event, performClick a
// click, both to the AdListener of the AdLoader that loaded it.
package com.google.android.gms.ads.nativead

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandIn

class NativeAd internal constructor(
    private var adListener: AdListener?,
    val responseInfo: ResponseInfo,
) {
    /**
     * These assets are fixed in this stub, unlike Google Mobile Ads, which returns the served ad's
     * assets.
     */
    val headline: String = "Stand-in native ad"
    val body: String = "Body of the stand-in native ad"
    val advertiser: String = "Stand-in advertiser"
    val callToAction: String = "Install"
    val starRating: Double = 4.5
    val icon: Image = object : Image() {
        override val drawable: Drawable = ColorDrawable(Color.GRAY)
        override val uri: Uri? = null
    }
    private var onPaidEventListener: OnPaidEventListener? = null
    private var impressed = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    fun recordImpression(impressionData: Bundle): Boolean {
        if (impressed || adListener == null) return false
        impressed = true
        adListener?.onAdImpression()
        onPaidEventListener?.onPaidEvent(StandIn.paidValue())
        return true
    }

    fun performClick(clickData: Bundle) {
        adListener?.onAdClicked()
    }

    fun destroy() {
        adListener = null
        onPaidEventListener = null
    }

    abstract class Image {
        abstract val drawable: Drawable?
        abstract val uri: Uri?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

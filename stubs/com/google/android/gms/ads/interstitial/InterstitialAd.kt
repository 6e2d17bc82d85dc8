// Stand-in for Google Mobile Ads' interstitial (com.google.android.gms.ads.interstitial), which no registry
// serves: loads from its ad unit id (one containing "nofill" fails). Nothing in the project shows one.
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandIn

/**
 * This stub has no show method, unlike Google Mobile Ads' InterstitialAd.
 */
open class InterstitialAd protected constructor(val responseInfo: ResponseInfo) {
    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            StandIn.answer(adUnitId, callback, ::InterstitialAd)
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

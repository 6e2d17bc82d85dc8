// Stand-in for Google Mobile Ads' Ad Manager classes (com.google.android.gms.ads.admanager), which no registry
// serves: the Ad Manager request, banner view and interstitial, answering like their AdMob twins.
package com.google.android.gms.ads.admanager

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandIn
import com.google.android.gms.ads.interstitial.InterstitialAd

class AdManagerAdRequest private constructor() : AdRequest() {
    class Builder {
        /**
         * This stub drops the request agent, unlike Google Mobile Ads, whose built request carries
         * it.
         */
        fun setRequestAgent(requestAgent: String): Builder = this
        fun build(): AdManagerAdRequest = AdManagerAdRequest()
    }
}

class AdManagerAdView(context: Context) : BaseAdView(context)

class AdManagerInterstitialAd private constructor(responseInfo: ResponseInfo) : InterstitialAd(responseInfo) {
    companion object {
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: AdManagerInterstitialAdLoadCallback) =
            StandIn.answer(adUnitId, callback, ::AdManagerInterstitialAd)
    }
}

abstract class AdManagerInterstitialAdLoadCallback : AdLoadCallback<AdManagerInterstitialAd>()

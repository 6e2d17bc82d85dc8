// Stand-in for Google Mobile Ads' app-open ad (com.google.android.gms.ads.appopen), which no registry serves:
// loads from its ad unit id (one containing "nofill" fails). Nothing in the project shows one.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandIn

/**
 * This stub has no show method, unlike Google Mobile Ads' AppOpenAd.
 */
class AppOpenAd private constructor(val responseInfo: ResponseInfo) {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            StandIn.answer(adUnitId, callback, ::AppOpenAd)
    }
}

// Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded), which no registry serves:
// loads from its ad unit id (one containing "nofill" fails); show reports shown, impression, paid event, click,
// reward and dismissal, and a second show fails.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandIn

class RewardedAd private constructor(val responseInfo: ResponseInfo) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var onPaidEventListener: OnPaidEventListener? = null
    private var shown = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    /**
     * This stub displays nothing. It fires every callback, a click included, in one posted task,
     * unlike Google Mobile Ads, which shows the ad and reports events as the user acts.
     */
    fun show(activity: Activity, rewardListener: OnUserEarnedRewardListener) = StandIn.post {
        if (shown) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown."))
            return@post
        }
        shown = true
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdImpression()
        onPaidEventListener?.onPaidEvent(StandIn.paidValue())
        fullScreenContentCallback?.onAdClicked()
        rewardListener.onUserEarnedReward()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            StandIn.answer(adUnitId, callback, ::RewardedAd)
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

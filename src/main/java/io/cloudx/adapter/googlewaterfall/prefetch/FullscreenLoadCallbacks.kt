package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Builds a [InterstitialAdLoadCallback] that routes through a `done` lambda. The lambda
 * receives either the loaded InterstitialAd OR the error code + ResponseInfo.
 */
internal fun interstitialLoadCallback(
    done: (loaded: InterstitialAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
): InterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: InterstitialAd) {
        // Success always passes a null error code with the ad's own ResponseInfo.
        done(ad, null, ad.responseInfo)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Failure always passes a null ad; the error's ResponseInfo may be null.
        done(null, error.code, error.responseInfo)
    }
}

/**
 * Builds a [RewardedAdLoadCallback] that routes through a `done` lambda. The lambda
 * receives either the loaded RewardedAd OR the error code + ResponseInfo.
 */
internal fun rewardedLoadCallback(
    done: (loaded: RewardedAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
): RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        // Same contract as the interstitial callback: ad set, error code null.
        done(ad, null, ad.responseInfo)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Ad null; the error code is always set on this path.
        done(null, error.code, error.responseInfo)
    }
}

/**
 * Builds a [AppOpenAd.AppOpenAdLoadCallback] that routes through a `done` lambda. The lambda
 * receives either the loaded AppOpenAd OR the error code + ResponseInfo.
 */
internal fun appOpenLoadCallback(
    done: (loaded: AppOpenAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
): AppOpenAd.AppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        // Same contract: ad set, error code null.
        done(ad, null, ad.responseInfo)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // Ad null, error code and the error's ResponseInfo passed through.
        done(null, error.code, error.responseInfo)
    }
}

package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementType

/**
 * Maps a placement's [PlacementConfig.type] to the [GoogleAdSource] that serves it.
 */
internal fun PlacementConfig.adSource(): GoogleAdSource = when (type) {
    // The when has no else branch, so adding a PlacementType fails compilation until mapped here.
    PlacementType.Gam -> GamSource
    PlacementType.AdMob -> AdMobSource
}

/**
 * Builds a [AdManagerInterstitialAdLoadCallback] that routes results through a `done` lambda.
 *
 * GAM-only interstitial load callback. AdMob interstitials use [interstitialLoadCallback].
 */
internal fun adManagerInterstitialLoadCallback(
    done: (loaded: InterstitialAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
): AdManagerInterstitialAdLoadCallback {
    // AdManagerInterstitialAd is passed to a lambda typed InterstitialAd, so callers need no
    // GAM-specific type.
    return object : AdManagerInterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: AdManagerInterstitialAd) {
            done(ad, null, ad.responseInfo)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            done(null, error.code, error.responseInfo)
        }
    }
}

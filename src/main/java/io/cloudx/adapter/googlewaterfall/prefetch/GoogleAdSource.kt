package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Request, banner view and interstitial load factories for Google mobile ads, abstracted over
 * the source a placement uses:
 *
 * - [AdMobSource] builds a plain [AdRequest] and uses the AdMob classes ([com.google.android.gms.ads.AdView],
 *   [com.google.android.gms.ads.interstitial.InterstitialAd]).
 * - [GamSource] builds an [com.google.android.gms.ads.admanager.AdManagerAdRequest] and uses the GAM
 *   classes ([com.google.android.gms.ads.admanager.AdManagerAdView],
 *   [com.google.android.gms.ads.admanager.AdManagerInterstitialAd]).
 *
 * Interstitial load callbacks differ between AdMob and GAM, so they are constructed via
 * [adManagerInterstitialLoadCallback] / [interstitialLoadCallback] directly at the call site.
 */
internal interface GoogleAdSource {
    /**
     * Implementations return a new request on each call.
     */
    fun request(): AdRequest
    /**
     * The caller owns the returned view and must destroy it.
     */
    fun bannerView(context: Context): BaseAdView
    /**
     * done receives either a loaded ad or an error code, never both.
     */
    fun loadInterstitial(
        context: Context,
        adUnitId: String,
        done: (loaded: InterstitialAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
    )
}

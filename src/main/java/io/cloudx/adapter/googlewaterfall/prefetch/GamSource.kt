/*
 * Supplies the Ad Manager versions of the request, the banner view and the interstitial load
 * behind the GoogleAdSource interface. Every request carries the "cloudx" request agent.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * [GoogleAdSource] for Google Ad Manager traffic ([PlacementType.Gam]). Requests use
 * [AdManagerAdRequest], banners render into an [AdManagerAdView] and interstitials load via
 * [AdManagerInterstitialAd].
 */
internal object GamSource : GoogleAdSource {

    /**
     * The return type is narrowed to AdManagerAdRequest, a subtype of AdRequest, so it still meets
     * the interface.
     */
    override fun request(): AdManagerAdRequest =
        AdManagerAdRequest.Builder().setRequestAgent("cloudx").build()

    override fun bannerView(context: Context): BaseAdView = AdManagerAdView(context)

    override fun loadInterstitial(
        context: Context,
        adUnitId: String,
        done: (loaded: InterstitialAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
    ) {
        // A fresh request is built for each load. The loaded AdManagerInterstitialAd reaches done
        // typed as InterstitialAd.
        AdManagerInterstitialAd.load(
            context,
            adUnitId,
            request(),
            adManagerInterstitialLoadCallback(done)
        )
    }
}

package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * [GoogleAdSource] for standard AdMob traffic ([PlacementType.AdMob]). Ads are requested via a
 * plain [AdRequest] and banners render into an [AdView].
 */
internal object AdMobSource : GoogleAdSource {

    /**
     * Each call builds a fresh request tagged with the "cloudx" request agent; nothing is cached
     * between loads.
     */
    override fun request(): AdRequest =
        AdRequest.Builder().setRequestAgent("cloudx").build()

    override fun bannerView(context: Context): BaseAdView = AdView(context)

    override fun loadInterstitial(
        context: Context,
        adUnitId: String,
        done: (loaded: InterstitialAd?, errorCode: Int?, responseInfo: ResponseInfo?) -> Unit
    ) {
        // The same request() used for banners is passed here, so both formats carry the same agent
        // tag.
        InterstitialAd.load(context, adUnitId, request(), interstitialLoadCallback(done))
    }
}

/*
 * Native loader callbacks: a load failure names the ad unit, while clicks, closes and expiry name
 * the loaded ad.
 */
package io.cloudx.sdk

/**
 * Receives the callbacks of a [CloudXNativeAdLoader].
 */
interface CloudXNativeAdListener {
    /**
     * [adView] is the view the ad was rendered into, or null when it was loaded without one.
     */
    fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onNativeAdClicked(ad: CloudXAd)
    fun onNativeAdClosed(ad: CloudXAd)
    fun onNativeAdExpired(ad: CloudXAd)
}

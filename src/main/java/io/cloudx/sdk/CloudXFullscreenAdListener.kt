/*
 * Lifecycle callbacks of a full-screen ad: the load outcome, then display or display failure,
 * clicks and hiding. Only the load failure has no ad, so it names the ad unit.
 */
package io.cloudx.sdk

/**
 * Callbacks shared by interstitial, rewarded and app-open ads.
 */
interface CloudXFullscreenAdListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdDisplayed(cloudXAd: CloudXAd)
    fun onAdDisplayFailed(failedAd: CloudXAd, error: CloudXError)
    fun onAdHidden(cloudXAd: CloudXAd)
    fun onAdClicked(cloudXAd: CloudXAd)
}

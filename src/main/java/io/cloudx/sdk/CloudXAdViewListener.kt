/*
 * Callbacks a banner or MREC gives the publisher; a load failure names the ad unit because no ad
 * exists yet.
 */
package io.cloudx.sdk

/**
 * Receives the load and interaction callbacks of a [CloudXAdView].
 */
interface CloudXAdViewListener {
    fun onAdLoaded(cloudXAd: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError)
    fun onAdClicked(cloudXAd: CloudXAd)
    fun onAdExpanded(cloudXAd: CloudXAd)
    fun onAdCollapsed(cloudXAd: CloudXAd)
}

/*
 * Callbacks a native adapter fires: load delivers the CloudXNativeAd itself, then impression,
 * click, close and expiry follow; failures arrive through onAdError.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXNativeAd

/**
 * Events of a [CloudXNativeAdAdapter]; [extraInfo] carries network details such as the creative id
 * or the paid value.
 */
interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdClosed(extraInfo: Bundle? = null)
    fun onAdExpired(extraInfo: Bundle? = null)
}

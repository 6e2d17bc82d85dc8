/*
 * Unlike the ad view listener, it has no display failure, expand or collapse callbacks but adds
 * onAdExpired. Every callback after load carries adInfo and an extras Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

/**
 * Callbacks of a [CloudXNativeAdMediator]. [extras] may carry "mediationAuctionId", the
 * mediator's own id of the ad.
 */
@Keep
interface CloudXNativeAdMediatorListener {
    /** The ad loaded; [nativeAd] holds its assets for rendering. */
    fun onAdLoaded(nativeAd: CloudXNativeAd, adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /** The mediator no longer serves the loaded ad. */
    fun onAdExpired(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * The amount to report is in adInfo.revenue.
     */
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

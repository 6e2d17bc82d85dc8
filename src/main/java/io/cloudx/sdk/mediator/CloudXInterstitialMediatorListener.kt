package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXError

/**
 * A listener interface for receiving callbacks related to an interstitial ad mediation lifecycle and state.
 * Implementations of this interface are a convenience and optional way to receive ad lifecycle
 * callbacks from the internal SDK types used within the Cloudx ad mediation process such as [CloudXAdapterInterstitial].
 * They are not required for standard ad display operations.
 *
 * @see CloudXAdapterInterstitial for usage context.
 */
@Keep
interface CloudXInterstitialMediatorListener {

    /**
     * Called when the interstitial ad has been successfully loaded.
     *
     * @param adInfo Metadata about the loaded ad.
     * @param extras Additional information from the ad network.
     */
    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when the interstitial ad failed to load.
     *
     * @param error Error describing why the ad failed to load.
     * @param extras Additional information from the ad network.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    /**
     * Called when metadata attached to a loaded interstitial ad has been updated.
     *
     * Default implementation does nothing.
     *
     * @param adInfo Updated metadata for the ad.
     * @param extras Additional information from the ad network.
     */
    fun onAdInfoChanged(
        adInfo: CloudXMediatorAdInfo,
        extras: Bundle,
    ) {
    }

    /**
     * Called when the interstitial ad is about to be displayed.
     *
     * @param adInfo Metadata about the ad being displayed.
     * @param extras Additional information from the ad network.
     */
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when the interstitial ad failed to display.
     *
     * @param adInfo Metadata about the ad.
     * @param error Error describing why the ad failed to display.
     * @param extras Additional information from the ad network.
     */
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    /**
     * Called when the interstitial ad has been dismissed.
     *
     * @param adInfo Metadata about the ad being hidden.
     * @param extras Additional information from the ad network.
     */
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when the interstitial ad is clicked.
     *
     * @param adInfo Metadata about the clicked ad.
     * @param extras Additional information from the ad network.
     */
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when an interstitial ad impression occurs.
     *
     * @param adInfo Metadata about the ad that generated the impression.
     * @param extras Additional information from the ad network.
     */
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when revenue is paid for an interstitial ad.
     *
     * @param adInfo Metadata about the ad that generated revenue.
     * @param extras Additional information from the ad network.
     */
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

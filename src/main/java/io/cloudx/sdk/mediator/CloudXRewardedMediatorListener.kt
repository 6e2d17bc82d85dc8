package io.cloudx.sdk.mediator

import android.os.Bundle
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * A listener interface for receiving callbacks related to a rewarded ad mediation lifecycle and state.
 * Implementations of this interface are a convenience and optional way to receive ad lifecycle
 * callbacks from the internal SDK types used within the Cloudx ad mediation process such as [CloudXAdapterRewarded].
 * They are not required for standard ad display operations.
 *
 * @see CloudXAdapterRewarded for usage context.
 */
@Keep
interface CloudXRewardedMediatorListener {

    /**
     * Called when the rewarded ad has been successfully loaded.
     *
     * @param adInfo Metadata about the loaded ad.
     * @param extras Additional information from the ad network.
     */
    fun onAdLoaded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when the rewarded ad failed to load.
     *
     * @param error Error describing why the ad failed to load.
     * @param extras Additional information from the ad network.
     */
    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    /**
     * Called when metadata attached to a loaded rewarded ad has been updated.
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
     * Called when the rewarded ad is about to be displayed.
     *
     * @param adInfo Metadata about the ad being displayed.
     * @param extras Additional information from the ad network.
     */
    fun onAdDisplayed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when the rewarded ad failed to display.
     *
     * @param adInfo Metadata about the ad.
     * @param error Error describing why the ad failed to display.
     * @param extras Additional information from the ad network.
     */
    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    /**
     * Called when the rewarded ad has been dismissed.
     *
     * @param adInfo Metadata about the ad being hidden.
     * @param extras Additional information from the ad network.
     */
    fun onAdHidden(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when the user earns the reward promised by the rewarded ad.
     *
     * @param adInfo Metadata about the rewarded ad.
     * @param reward The reward earned by the user.
     * @param extras Additional information from the ad network.
     */
    fun onUserRewarded(adInfo: CloudXMediatorAdInfo, reward: CloudXReward, extras: Bundle)

    /**
     * Called when the rewarded ad is clicked.
     *
     * @param adInfo Metadata about the clicked ad.
     * @param extras Additional information from the ad network.
     */
    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when a rewarded ad impression occurs.
     *
     * @param adInfo Metadata about the ad that generated the impression.
     * @param extras Additional information from the ad network.
     */
    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * Called when revenue is paid for a rewarded ad.
     *
     * @param adInfo Metadata about the ad that generated revenue.
     * @param extras Additional information from the ad network.
     */
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

/*
 * Callbacks a rewarded adapter fires as its ad loads, shows, is seen, is clicked, earns a reward
 * and closes. Unlike the others, onAdLoaded names its bundle creativeExtras.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXReward

/**
 * Events of a [CloudXRewardedAdapter]; the extras carry network details such as the creative id
 * or the paid value.
 */
interface CloudXRewardedAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(creativeExtras: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    /** The user earned [reward]; called at most once per ad. */
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}

/*
 * Full-screen callbacks plus the reward grant, which carries the ad unit's label and amount.
 */
package io.cloudx.sdk

/**
 * Callbacks of a [CloudXRewardedAd]; [onUserRewarded] tells when the user earned the reward.
 */
interface CloudXRewardedListener : CloudXFullscreenAdListener {
    fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward)
}

package io.cloudx.sdk

/**
 * Rewarded ad api
 */
interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>

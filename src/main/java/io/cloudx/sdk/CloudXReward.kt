package io.cloudx.sdk

/**
 * The reward a rewarded ad unit grants.
 */
data class CloudXReward(val label: String, val amount: Int)

/*
 * Lists the callbacks a rewarded wrapper reports: the interstitial set plus Reward, the only event
 * that carries a CloudXReward. Because the interface is sealed, every exhaustive `when` over these
 * events must handle a new case before it compiles.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/**
 * Events of a [RewardedWrapper]; Load or Error ends a load, the rest come from a show, Reward
 * when the user earned [Reward.reward].
 */
internal sealed interface RewardedWrapperEvent {
    data class Load(val ad: CloudXAd) : RewardedWrapperEvent
    data class Show(val ad: CloudXAd) : RewardedWrapperEvent
    data class Click(val ad: CloudXAd) : RewardedWrapperEvent
    data class Hide(val ad: CloudXAd) : RewardedWrapperEvent
    data class Impression(val ad: CloudXAd) : RewardedWrapperEvent
    data class RevenuePaid(val ad: CloudXAd) : RewardedWrapperEvent
    data class Reward(val ad: CloudXAd, val reward: CloudXReward) : RewardedWrapperEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : RewardedWrapperEvent
}

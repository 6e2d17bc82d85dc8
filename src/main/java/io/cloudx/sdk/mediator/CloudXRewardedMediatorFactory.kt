/*
 * create receives the ad unit and shared params and returns the mediator that will load and show.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Creates rewarded mediators. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.RewardedFactory`.
 */
@Keep
abstract class CloudXRewardedMediatorFactory {
    abstract fun create(params: CloudXRewardedMediatorParams): CloudXRewardedMediator
}

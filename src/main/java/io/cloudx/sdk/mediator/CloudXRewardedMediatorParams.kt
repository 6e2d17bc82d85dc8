/*
 * Adds only the rewarded ad unit id to the shared params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What [CloudXRewardedMediatorFactory.create] receives.
 */
@Keep
interface CloudXRewardedMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

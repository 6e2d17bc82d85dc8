/*
 * Adds only the ad unit id to the shared factory params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What [CloudXNativeAdMediatorFactory.create] receives.
 */
@Keep
interface CloudXNativeAdMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

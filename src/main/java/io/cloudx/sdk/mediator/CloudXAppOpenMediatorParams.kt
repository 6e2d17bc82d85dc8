/*
 * Adds only the ad unit id to the shared factory params.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What [CloudXAppOpenMediatorFactory.create] receives.
 */
@Keep
interface CloudXAppOpenMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

/*
 * Extends the shared CloudXMediatorParams with the ad unit id and the slot size.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * What [CloudXAdViewMediatorFactory.create] receives; [adViewSize] is the size of the slot.
 */
@Keep
interface CloudXAdViewMediatorParams : CloudXMediatorParams {
    val adUnitId: String
    val adViewSize: CloudXAdViewSize
}

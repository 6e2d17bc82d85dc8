/*
 * Read through getter methods, unlike the property-based load params of the other mediators.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What [CloudXAdViewMediator.load] receives; a null floor means no floor.
 */
@Keep
interface CloudXAdViewMediatorLoadParams {
    fun getFloor(): CloudXMediatorFloor?
    fun getPlacement(): String?
    fun getCustomData(): String?
}

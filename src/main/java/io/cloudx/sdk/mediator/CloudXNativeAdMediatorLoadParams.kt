/*
 * Carries placement and custom data at load, as native mediators have no show.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What [CloudXNativeAdMediator.load] receives; a null [floor] means no floor.
 */
@Keep
interface CloudXNativeAdMediatorLoadParams {
    val floor: CloudXMediatorFloor?
    val placement: String?
    val customData: String?
}

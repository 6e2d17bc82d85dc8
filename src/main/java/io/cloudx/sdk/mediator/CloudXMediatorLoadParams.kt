/*
 * Shared load params of interstitial, rewarded and app open mediators.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What a full-screen mediator's load receives; a null [floor] means no floor.
 */
@Keep
interface CloudXMediatorLoadParams {
    val floor: CloudXMediatorFloor?
}

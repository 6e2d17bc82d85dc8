/*
 * Extends the shared factory params with just the interstitial ad unit id.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * What [CloudXInterstitialMediatorFactory.create] receives.
 */
@Keep
interface CloudXInterstitialMediatorParams : CloudXMediatorParams {
    val adUnitId: String
}

/*
 * create receives the ad unit and shared params and returns the mediator that will load and show.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Creates interstitial mediators. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.InterstitialFactory`.
 */
@Keep
abstract class CloudXInterstitialMediatorFactory {
    abstract fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator
}

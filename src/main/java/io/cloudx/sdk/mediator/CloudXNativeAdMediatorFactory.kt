/*
 * create takes the ad unit and shared params; placement and custom data come later with load.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Creates native ad mediators. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.NativeFactory`.
 */
@Keep
abstract class CloudXNativeAdMediatorFactory {
    abstract fun create(params: CloudXNativeAdMediatorParams): CloudXNativeAdMediator
}

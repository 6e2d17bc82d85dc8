/*
 * Shaped like the ad view mediator: a listener setter, load and destroy but no show; onAdLoaded
 * hands over the CloudXNativeAd.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * One native ad of a mediation SDK, created by [CloudXNativeAdMediatorFactory]; the loaded ad
 * reaches the listener.
 */
@Keep
abstract class CloudXNativeAdMediator {
    abstract val loadThreadRequirement: CloudXMediatorThreadRequirement

    abstract fun setListener(listener: CloudXNativeAdMediatorListener?)

    abstract fun load(params: CloudXNativeAdMediatorLoadParams)

    abstract fun destroy()
}

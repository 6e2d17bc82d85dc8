/*
 * load receives only a floor; placement and custom data reach the mediator later, with the
 * Activity, through show. listener is nullable and mutable, so it can be swapped or cleared.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * One interstitial ad of a mediation SDK, created by [CloudXInterstitialMediatorFactory]. It reports to
 * [listener]; [load] and [show] run on the threads the mediator asks for.
 */
@Keep
abstract class CloudXInterstitialMediator {
    abstract var listener: CloudXInterstitialMediatorListener?
    abstract val loadThreadRequirement: CloudXMediatorThreadRequirement
    abstract val showThreadRequirement: CloudXMediatorThreadRequirement

    abstract fun load(params: CloudXMediatorLoadParams)

    abstract fun show(params: CloudXMediatorShowParams)

    abstract fun isAdReady(): Boolean

    abstract fun destroy()
}

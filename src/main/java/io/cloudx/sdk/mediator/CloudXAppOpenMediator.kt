/*
 * Shares its shape with the interstitial and rewarded mediators: load and show each declare their
 * own thread requirement, and listener is a mutable nullable property rather than a setter.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * One app open ad of a mediation SDK, created by [CloudXAppOpenMediatorFactory]. It reports to
 * [listener]; [load] and [show] run on the threads the mediator asks for.
 */
@Keep
abstract class CloudXAppOpenMediator {
    abstract var listener: CloudXAppOpenMediatorListener?
    abstract val loadThreadRequirement: CloudXMediatorThreadRequirement
    abstract val showThreadRequirement: CloudXMediatorThreadRequirement

    abstract fun load(params: CloudXMediatorLoadParams)

    abstract fun show(params: CloudXMediatorShowParams)

    abstract fun isAdReady(): Boolean

    abstract fun destroy()
}

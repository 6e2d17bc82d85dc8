/*
 * Has no show or isAdReady, unlike the full-screen mediators; instead, the listener's onAdLoaded
 * hands over the view to attach.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * One banner or MREC view of a mediation SDK, created by [CloudXAdViewMediatorFactory]; the
 * loaded view reaches the listener.
 */
@Keep
abstract class CloudXAdViewMediator {
    abstract val loadThreadRequirement: CloudXMediatorThreadRequirement

    abstract fun setListener(listener: CloudXAdViewMediatorListener?)

    abstract fun load(params: CloudXAdViewMediatorLoadParams)

    abstract fun destroy()
}

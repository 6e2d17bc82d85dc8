/*
 * Contract between a full-screen renderer engine and the adapter that owns it: the adapter drives
 * load, show and destroy, and the engine reports each outcome through Listener callbacks.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity

/**
 * A renderer engine for one full-screen creative. Callbacks arrive on the main thread and never
 * during construction.
 */
internal interface FullscreenAd {
    fun load()

    fun show(activity: Activity)

    fun destroy()

    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()

        /** The creative ran to its end (video completed, or the close delay elapsed). */
        fun onComplete()
        fun onHide()
    }
}

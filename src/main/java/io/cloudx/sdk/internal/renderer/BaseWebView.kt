package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.view.ViewGroup

/**
 * Common WebView base for CloudX renderers. Delays the real WebView destroy: on [destroy] it
 * detaches from the parent, removes subviews, and runs the real super.destroy() after
 * [omidFlushDelayMs] so pending OMID work can flush.
 */
open class BaseWebView(context: Context) : WebView(context.applicationContext) {

    /**
     * Never reset, so a BaseWebView can be destroyed once only.
     */
    private var destroyScheduled = false

    /** Delay before the real WebView destroy runs. */
    protected open val omidFlushDelayMs: Long = DEFAULT_OMID_FLUSH_DELAY_MS

    /**
     * The delayed destroy outlives this call, so the flag is what keeps a second destroy() from
     * queuing another super.destroy() on an already destroyed WebView.
     */
    override fun destroy() {
        // One-shot: repeated calls are ignored so super.destroy() is scheduled only once.
        if (destroyScheduled) return
        destroyScheduled = true
        (parent as? ViewGroup)?.removeView(this)
        removeAllViews()
        // Posted to the main looper regardless of the calling thread; the view is already
        // detached, so for omidFlushDelayMs (1000 ms by default, 3000 ms for fullscreen) it
        // lingers off screen before being torn down.
        Handler(Looper.getMainLooper()).postDelayed({ super.destroy() }, omidFlushDelayMs)
    }

    companion object {
        /** Default OMID flush window. */
        const val DEFAULT_OMID_FLUSH_DELAY_MS = 1_000L

        /** OMID flush window for fullscreen interstitial/rewarded. */
        const val FULLSCREEN_OMID_FLUSH_DELAY_MS = 3_000L
    }
}

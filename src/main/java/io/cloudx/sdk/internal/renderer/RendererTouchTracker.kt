/*
 * Records touch-down times on renderer views so that link opening can demand a recent user
 * gesture. installRendererTouchTracking feeds the tracker, and isUserGesture accepts a touch at
 * most 5,000 ms old.
 */
package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/**
 * Remembers when the user last touched a renderer view, so navigation can tell a user's click
 * from a redirect the creative starts by itself.
 */
class RendererTouchTracker {

    @Volatile
    private var lastTouchUptimeMs: Long? = null

    internal fun onTouch() {
        lastTouchUptimeMs = SystemClock.uptimeMillis()
    }

    fun wasTouched(): Boolean = lastTouchUptimeMs != null

    /**
     * Uses the uptime clock, e.g. a touch at 10,000 and a read at 13,200 give 3,200, which counts
     * as a gesture.
     */
    fun millisSinceLastTouch(): Long? = lastTouchUptimeMs?.let { SystemClock.uptimeMillis() - it }

    internal fun hasRecentTouch(): Boolean = isUserGesture(millisSinceLastTouch())
}

/** Like a browser's transient user activation, a touch stands for the user's gesture for 5 s. */
internal fun isUserGesture(millisSinceLastTouch: Long?): Boolean =
    millisSinceLastTouch != null && millisSinceLastTouch <= 5_000L

/** Records every touch-down on this view in [tracker]; the touch still reaches the view. */
@SuppressLint("ClickableViewAccessibility")
internal fun View.installRendererTouchTracking(tracker: RendererTouchTracker) {
    setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) tracker.onTouch()
        false
    }
}

/*
 * Hosts one FullscreenPresentation at a time, taking it from the shared slot on creation and
 * reporting creation and destruction back to that slot. The id the slot returns ties later back
 * presses and the destroy report to that presentation, so a stale Activity does not act on a newer
 * one.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View

/** What a full-screen renderer ad puts on [CloudXFullscreenActivity]. */
internal interface FullscreenPresentation {

    /** The content for [activity]; called again if the Activity is recreated. */
    fun createContent(activity: Activity): View

    fun onBackPressed()
}

/**
 * The Activity that shows the renderer's full-screen ads, one at a time, through [slot]: an ad
 * suspends in `slot.show(context, presentation)` until it asks for dismissal or the Activity
 * goes away.
 */
class CloudXFullscreenActivity : Activity() {

    /**
     * Stays 0 when onCreate returns early, and that value is still reported from onDestroy.
     */
    private var presentationId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presentation = slot.currentPayload
        // Recreated after the presentation ended (e.g. after process death): nothing to show.
        if (presentation == null) {
            finish()
            return
        }
        presentationId = slot.onActivityCreated(this)
        requestedOrientation = FULLSCREEN_DEFAULT_ORIENTATION
        setContentView(presentation.createContent(this).apply { padForSafeArea() })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so back never closes the Activity by itself; the presentation
        // decides what happens.
        if (slot.isActivePresentation(presentationId)) slot.currentPayload?.onBackPressed()
    }

    override fun onDestroy() {
        // isFinishing is false when Android destroys the Activity only to recreate it, so the slot
        // learns which of the two cases this is.
        slot.onActivityDestroyed(this, presentationId, isFinishing)
        super.onDestroy()
    }

    internal companion object {
        val slot = FullscreenPresentationSlot<FullscreenPresentation>(CloudXFullscreenActivity::class.java)
    }
}

/** Activity orientation for a creative's `portrait`/`landscape` request; anything else follows the user. */
internal fun screenOrientationFor(orientation: String?): Int = when (orientation?.lowercase()) {
    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    else -> FULLSCREEN_DEFAULT_ORIENTATION
}

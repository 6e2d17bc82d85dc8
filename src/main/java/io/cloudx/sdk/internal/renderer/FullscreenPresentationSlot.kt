package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Single-occupancy full-screen presentation engine.
 *
 * Holds one payload and a dismiss flag; [show] resets the flag, [requestDismiss] and a terminal
 * [onActivityDestroyed] set it; finishing an Activity without the flag set is [Teardown.ABNORMAL].
 *   - [requestDismiss] — request dismissal; [show] then finishes the Activity.
 *   - [dismissCurrent] — request dismissal only if an Activity is currently bound.
 */
internal class FullscreenPresentationSlot<P>(
    activityClass: Class<out Activity>,
    /** Launches the presentation Activity; defaults to an explicit-intent launch. */
    private val startActivity: (Context) -> Unit = { ctx ->
        ctx.startActivity(
            Intent(ctx, activityClass).addFlags(launchFlagsFor(ctx)),
        )
    },
) {

    /** Outcome of [onActivityDestroyed]. */
    enum class Teardown { IGNORED, DISMISSED, ABNORMAL }

    /** Monotonic; [onActivityDestroyed] keys off it so a stale Activity can't disarm a re-show. */
    var activePresentationId: Long = 0L
        // Only show() changes the id: +1 on entry and +1 on exit. The first presentation runs as
        // 1, and after it ends the id is 2.
        private set

    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Payload of the in-flight presentation, cleared by [show]'s finally teardown.
     * null ⇒ idle.
     */
    var currentPayload: P? = null
        private set

    // Conflated flag. show() resets it before waiting, so a requestDismiss made before show()
    // starts is discarded.
    private val dismiss = MutableStateFlow(false)

    /**
     * Starts the presentation Activity and suspends until dismissal. On any exit (normal or
     * exceptional) the bound Activity is finished and the slot is reset.
     */
    suspend fun show(context: Context, payload: P) {
        try {
            currentPayload = payload
            // Clears a dismissal left over from the previous presentation, which would otherwise
            // end this one immediately.
            dismiss.value = false
            // A new id makes a later destroy of the previous Activity, which holds the old id,
            // IGNORED.
            activePresentationId += 1
            startActivity.invoke(context)
            // Also ends when the coroutine is cancelled. The finally block still finishes the
            // Activity and resets the slot.
            dismiss.first { requestDismiss -> requestDismiss }
        } finally {
            // Bump BEFORE completing to disarm onActivityDestroyed for the Activity we close.
            activePresentationId += 1
            dismiss.value = false
            currentActivity?.get()?.finish()
            currentPayload = null
        }
    }

    /** Dismiss only if a live Activity is bound. Returns whether dismissal was requested. */
    fun dismissCurrent(): Boolean {
        // Returns false before onActivityCreated binds an Activity, or after it was unbound or
        // collected. In that case no dismissal is requested.
        if (currentActivity?.get() == null) return false
        requestDismiss()
        return true
    }

    /** Request dismissal; the suspended [show] then finishes the Activity. */
    fun requestDismiss() {
        dismiss.value = true
    }

    /** Bind the presented Activity. Returns its presentation id for [onActivityDestroyed]. */
    fun onActivityCreated(activity: Activity): Long {
        currentActivity = WeakReference(activity)
        // The returned id must be passed back to onActivityDestroyed. If show() has ended since,
        // the ids no longer match and the destroy is IGNORED.
        return activePresentationId
    }

    /** True iff [id] still names the live presentation. */
    fun isActivePresentation(id: Long): Boolean = id == activePresentationId

    /**
     * Classifies the Activity's destruction: IGNORED unless the live presentation is finishing;
     * then DISMISSED if dismissal was requested, otherwise ABNORMAL. Any non-ignored teardown
     * releases [show]. Unbinds the Activity if it is the current one.
     */
    fun onActivityDestroyed(
        activity: Activity,
        presentationId: Long,
        isFinishing: Boolean,
    ): Teardown {
        // A destroy that is not finishing, such as a recreation, neither classifies nor releases
        // show().
        val teardown = when {
            // Not finishing or not the live presentation.
            !isFinishing || presentationId != activePresentationId -> Teardown.IGNORED
            // Dismissal was requested.
            dismiss.value -> Teardown.DISMISSED
            else -> Teardown.ABNORMAL
        }
        // Releases the suspended show().
        if (teardown != Teardown.IGNORED) dismiss.value = true
        // Identity check, so a stale Activity's destroy cannot unbind a newer one.
        if (currentActivity?.get() === activity) currentActivity = null
        return teardown
    }

    companion object {
        /** A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an Activity. */
        fun launchFlagsFor(ctx: Context): Int =
            if (ctx is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
    }
}

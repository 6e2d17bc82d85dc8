package io.cloudx.sdk.internal.renderer

import android.content.pm.ActivityInfo
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * USER follows the user's rotation preference.
 */
internal const val FULLSCREEN_DEFAULT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_USER

/**
 * Edge-to-edge safe-area inset for a full-screen [View]'s root container. Pads the view by the
 * system-bar and display-cutout insets so content such as the creative's close button isn't
 * occluded, and consumes the insets.
 */
internal fun View.padForSafeArea() = ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
    val cutout = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
    )
    // Replaces any padding previously set on the view.
    v.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom)
    // Consumed, so child views do not pad for the same insets again.
    WindowInsetsCompat.CONSUMED
}.let { ViewCompat.requestApplyInsets(this) }

package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.widget.Button

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration

/**
 * Close button for fullscreen renderer players: a bold white X on a semi-transparent circular
 * scrim so it stays legible on any creative behind it.
 */
internal class CloseButton(
    context: Context,
    onClose: () -> Unit,
) : Button(context) {

    /** True once [revealAfter]'s delay has elapsed (or it had none); false while concealed. */
    var isCloseable: Boolean = true
        private set

    /** Size in px from [CloseButtonMetrics.sizePx]. */
    val sizePx: Int = CloseButtonMetrics.sizePx(context.resources.displayMetrics.density)

    init {
        // Bold white glyph with no font padding.
        text = GLYPH
        setTextColor(Color.WHITE)
        textSize = GLYPH_SIZE_SP
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        // Without the state-list animator, Material buttons raise and shadow on press, which would
        // draw outside the circular scrim.
        setStateListAnimator(null)
        // Semi-transparent circular scrim, inset by CloseButtonMetrics.insetPx on every side.
        val scrim = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(SCRIM_COLOR)
        }
        val inset = CloseButtonMetrics.insetPx(context.resources.displayMetrics.density)
        // The inset shrinks the drawn circle inside the view bounds, so the touch target is larger
        // than the visible scrim.
        background = InsetDrawable(scrim, inset, inset, inset, inset)
        contentDescription = DESCRIPTION
        setOnClickListener { onClose() }
    }

    /**
     * Shows the button immediately if [delay] is not positive; otherwise hides it (INVISIBLE,
     * not closeable) and reveals it after [delay] using [scope].
     *
     * If [onRevealed] is provided, it is invoked once the close button becomes visible --
     * immediately (before this method returns) for a non-positive delay, or from within the
     * reveal coroutine right after visibility flips.
     */
    fun revealAfter(delay: Duration, scope: CoroutineScope, onRevealed: (() -> Unit)? = null) {
        if (!delay.isPositive()) {
            this.visibility = VISIBLE
            isCloseable = true
            onRevealed?.invoke()
            return
        }
        // Not closeable from this point until the coroutine finishes; if scope is cancelled first,
        // the button stays hidden and isCloseable stays false.
        isCloseable = false
        this.visibility = INVISIBLE
        scope.launch {
            // delay here is kotlinx.coroutines.delay; the parameter of the same name is passed as
            // its argument.
            delay(delay)
            this@CloseButton.visibility = VISIBLE
            isCloseable = true
            // Runs on whatever dispatcher scope uses, so the visibility change needs scope to be
            // bound to the main thread.
            onRevealed?.invoke()
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout slot, so revealing it never moves
     * surrounding views.
     */
    fun conceal() {
        isCloseable = false
        this.visibility = INVISIBLE
    }

    fun reveal() {
        this.visibility = VISIBLE
        isCloseable = true
    }

    companion object {
        private const val GLYPH = "✕"
        private const val GLYPH_SIZE_SP = 18f
        // Semi-transparent black scrim (~50% opacity) so the X stays legible on any creative.
        private val SCRIM_COLOR = Color.argb(128, 0, 0, 0)
        private const val DESCRIPTION = "Close ad"
    }
}

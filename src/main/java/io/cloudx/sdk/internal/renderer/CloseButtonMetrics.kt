/*
 * Converts the close button's dp sizes to pixels for a display density, and picks the close delay
 * to use for a bid.
 */
package io.cloudx.sdk.internal.renderer

import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Close button geometry: a 48dp touch target around a 32dp circle. */
internal object CloseButtonMetrics {
    private const val SIZE_DP = 48
    private const val INSET_DP = 8

    /**
     * At density 2.625, 48 dp rounds to 126 px and the 8 dp inset to 21 px.
     */
    fun sizePx(density: Float): Int = (SIZE_DP * density).roundToInt()

    fun insetPx(density: Float): Int = (INSET_DP * density).roundToInt()
}

/** Close delay used when the bid's player config names none. */
internal val DEFAULT_CLOSE_BUTTON_DELAY: Duration = 5.seconds

/** The bid's close delay, or the default without one; a negative delay means none. */
internal fun resolveCloseButtonDelay(delay: Duration?): Duration =
    delay?.coerceAtLeast(Duration.ZERO) ?: DEFAULT_CLOSE_BUTTON_DELAY

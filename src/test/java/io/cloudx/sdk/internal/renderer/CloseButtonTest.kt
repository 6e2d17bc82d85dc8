/*
 * Checks how the full-screen CloseButton picks its reveal delay and when it becomes visible and
 * closeable. resolveCloseButtonDelay turns an optional bid delay into a Duration. revealAfter then
 * counts that delay down on the given scope, runs the callback and shows the button. The tests
 * advance Robolectric's paused main looper clock instead of waiting in real time.
 */
package io.cloudx.sdk.internal.renderer

import android.os.Looper
import android.view.View
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** When the full-screen close button appears. */
@RunWith(RobolectricTestRunner::class)
class CloseButtonTest {

    /**
     * The Main dispatcher runs on the Robolectric main looper, so delays elapse only when the test
     * idles that looper. tearDown cancels the scope after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var revealed = 0
    private val button = CloseButton(RuntimeEnvironment.getApplication()) {}

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun theDelayComesFromTheBidOrTheDefault() {
        // Null falls back to 5 seconds, a negative delay is clamped to zero, and a positive one
        // passes through unchanged.
        assertEquals(5.seconds, resolveCloseButtonDelay(null))
        assertEquals(Duration.ZERO, resolveCloseButtonDelay((-3).seconds))
        assertEquals(12.seconds, resolveCloseButtonDelay(12.seconds))
    }

    @Test
    fun revealsOnlyOnceTheDelayElapsed() {
        button.revealAfter(3.seconds, scope) { revealed++ }
        // Two of the three seconds pass and the button stays hidden. The one more second at the
        // next idle reaches the deadline and reveals it, running the callback exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(2.seconds.toJavaDuration())
        assertEquals(View.INVISIBLE, button.visibility)
        assertFalse(button.isCloseable)

        shadowOf(Looper.getMainLooper()).idleFor(1.seconds.toJavaDuration())
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(button.isCloseable)
        assertEquals(1, revealed)
    }

    @Test
    fun noDelayRevealsAtOnce() {
        // A zero delay reveals at once, without idling the looper at all.
        button.revealAfter(Duration.ZERO, scope) { revealed++ }
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(button.isCloseable)
        assertEquals(1, revealed)
    }
}

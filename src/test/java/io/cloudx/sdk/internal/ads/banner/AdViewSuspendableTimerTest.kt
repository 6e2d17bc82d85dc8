/*
 * Drives AdViewSuspendableTimer on the main dispatcher, where Robolectric's looper advances
 * virtual time in whole seconds through idleFor. The countdown runs only while the visibility flow
 * is true and the timer is not paused. pause keeps the remaining time, and bypassVisibilityCheck
 * lets the countdown run while the banner is hidden.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdViewSuspendableTimerTest {

    /**
     * Runs the main-looper tasks due in the next given number of seconds of virtual time, with no
     * real waiting.
     */
    private fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun refreshTimeCountsOnlyWhileShownAndOnAndKeepsWhatIsLeft() {
        val visible = MutableStateFlow(false)
        val timer = AdViewSuspendableTimer(visible, autoRefreshEnabled = true)
        val scope = CoroutineScope(Dispatchers.Main)
        var elapsed = false
        scope.launch {
            timer.awaitTimeout(30_000)
            elapsed = true
        }

        idleSeconds(60)
        assertFalse("an unseen banner does not refresh", elapsed)

        visible.value = true
        // The target is 30 s: 20 s count here, the 60 s after pause count nothing, so 10 s remain
        // at resume. After 9 s, 1 s is left, and the next second ends it.
        idleSeconds(20)
        timer.pause()
        idleSeconds(60)
        assertFalse("a stopped refresh holds the countdown", elapsed)

        timer.resume()
        idleSeconds(9)
        assertFalse(elapsed)
        idleSeconds(1)
        assertTrue("the 10 s left run out after resume", elapsed)

        // After a failed load the countdown also runs while the banner is not shown.
        elapsed = false
        visible.value = false
        // The new 5 s countdown starts with the flag already set, so all 5 s count while the
        // banner is hidden.
        timer.bypassVisibilityCheck = true
        scope.launch {
            timer.awaitTimeout(5_000)
            elapsed = true
        }
        idleSeconds(5)
        assertTrue(elapsed)
        // Cancels the scope so that no coroutine outlives the test.
        scope.cancel()
    }
}

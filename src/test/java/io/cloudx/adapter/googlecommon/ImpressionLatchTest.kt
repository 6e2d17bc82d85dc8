/*
 * Checks that a latch made with a 250 ms delay lets only one side report an impression. A win()
 * before the deadline keeps the scheduled fallback from running. Without a win(), the fallback
 * runs once when the deadline passes, and any later win() returns false.
 */
package io.cloudx.adapter.googlecommon

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImpressionLatchTest {

    private val scope = CoroutineScope(Dispatchers.Main)

    @Test
    fun theFallbackReportsTheImpressionOnlyWhenThePaidEventDoesNotClaimItInTime() {
        var fallbacks = 0
        val paidFirst = ImpressionLatch(scope, 250)
        paidFirst.scheduleFallback { fallbacks++ }
        assertTrue(paidFirst.win())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(0, fallbacks)

        val noPaidEvent = ImpressionLatch(scope, 250)
        noPaidEvent.scheduleFallback { fallbacks++ }
        // At 200 ms the 250 ms deadline has not passed, so the count is still 0. The next 100 ms
        // brings the clock to 300 ms, and the fallback runs exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0, fallbacks)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, fallbacks)
        assertFalse(noPaidEvent.win())
    }
}

/*
 * Drives TrustedClock from a hand-set time source. Before a sync it reports the wall time. After a
 * sync it reports the server time plus the elapsed time since then, so a later change to the wall
 * clock does not move it.
 */
package io.cloudx.sdk.internal.time

import io.cloudx.sdk.internal.common.service.TimeProviderService
import org.junit.Assert.assertEquals
import org.junit.Test

class TrustedClockTest {

    /**
     * Both readings are plain mutable fields, so the test can move time between calls to the
     * clock.
     */
    private class ManualTime(var wall: Long, var elapsed: Long) : TimeProviderService() {
        override fun currentTime() = wall
        override fun elapsedRealtime() = elapsed
    }

    @Test
    fun followsTheDeviceClockUntilSyncedThenCountsOnFromServerTime() {
        val time = ManualTime(wall = 1_000_000L, elapsed = 50L)
        val clock = TrustedClock(time)
        assertEquals(1_000_000L, clock.now())

        clock.sync(serverTimeMs = 2_000_000L)
        time.elapsed += 300L
        time.wall = 5L // the user moves the device clock
        // Elapsed went from 50 at the sync to 350, so 2_000_000 + 300 gives 2_000_300, and the
        // wall value of 5 plays no part.
        assertEquals(2_000_300L, clock.now())
    }
}

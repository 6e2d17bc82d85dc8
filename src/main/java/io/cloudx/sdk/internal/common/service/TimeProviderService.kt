package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/**
 * The SDK's clocks: wall time for timestamps, and the two boot-relative clocks for durations and
 * deadlines. Open so a test can drive time by hand.
 */
open class TimeProviderService {

    /** Wall-clock milliseconds since the epoch; the user or the network may move it. */
    open fun currentTime(): Long = System.currentTimeMillis()

    /** Milliseconds since boot, deep sleep included ([SystemClock.elapsedRealtime]). */
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /** Milliseconds since boot, deep sleep excluded ([SystemClock.uptimeMillis]). */
    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}

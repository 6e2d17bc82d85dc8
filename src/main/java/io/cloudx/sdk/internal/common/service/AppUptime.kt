package io.cloudx.sdk.internal.common.service

import android.os.Process
import android.os.SystemClock

/**
 * Process-relative clocks: time elapsed since this process was created, measured on
 * [SystemClock.uptimeMillis] ([millis]) and [SystemClock.elapsedRealtime] ([wallMillis]).
 */
internal object AppUptime {

    /**
     * The process-creation uptime from [Process.getStartUptimeMillis], read once, lazily.
     * Falls back to `0` if the read throws.
     */
    private val processStartUptimeMs: Long by lazy {
        // If the read fails the start is 0, so millis() reports the full device uptime instead of
        // process age.
        runCatching { Process.getStartUptimeMillis() }.getOrDefault(0L)
    }

    /**
     * The process-creation elapsed-realtime from [Process.getStartElapsedRealtime], read once, lazily.
     * Falls back to `0` if the read throws.
     */
    private val processStartElapsedRealtimeMs: Long by lazy {
        // Same fallback: with 0 as the start, wallMillis() becomes time since boot.
        runCatching { Process.getStartElapsedRealtime() }.getOrDefault(0L)
    }

    /**
     * Milliseconds since this process started, on [SystemClock.uptimeMillis]. Never negative;
     * `0` if the read fails.
     */
    fun millis(): Long =
        runCatching { (SystemClock.uptimeMillis() - processStartUptimeMs).coerceAtLeast(0L) }.getOrDefault(0L)

    /**
     * Milliseconds since this process started, on **`SystemClock.elapsedRealtime()`** — the
     * sleep-inclusive sibling of [millis]. Never negative; `0` if the read fails.
     */
    fun wallMillis(): Long =
        runCatching {
            (SystemClock.elapsedRealtime() - processStartElapsedRealtimeMs).coerceAtLeast(0L)
        }.getOrDefault(0L)
}

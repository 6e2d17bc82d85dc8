/*
 * now() adds the current elapsedRealtime to one stored offset, so reads need no network call, and
 * a null offset falls back to currentTime().
 */
package io.cloudx.sdk.internal.time

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Wall clock corrected by the server: after [sync] it counts on from the server's time with the
 * monotonic clock, so a wrong or changed device clock doesn't shift it. Before any sync it is the
 * device's wall clock.
 */
class TrustedClock(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    /** Server time minus elapsed realtime at the last sync; null until synced. */
    @Volatile
    private var offsetMs: Long? = null

    /** Epoch milliseconds: server-corrected once synced, else the device's. */
    fun now(): Long = offsetMs?.let { it + timeProvider.elapsedRealtime() } ?: timeProvider.currentTime()

    /** Anchors the clock to [serverTimeMs]; a later sync replaces the earlier one. */
    fun sync(serverTimeMs: Long) {
        // For example, server time 1,000,000 ms at elapsed 5,000 ms stores 995,000; at elapsed
        // 7,000 now() gives 1,002,000. It is a single volatile write, so readers see either the
        // old offset or the new one, never a mix.
        offsetMs = serverTimeMs - timeProvider.elapsedRealtime()
    }
}

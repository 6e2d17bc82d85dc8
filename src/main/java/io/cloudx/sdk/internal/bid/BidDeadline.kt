/*
 * Fixes a deadline once, as receive time plus TTL on the elapsed-realtime clock. Expiry and
 * remaining time are then checked against the injected time provider.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

class BidDeadline(
    receivedAtElapsedRealtime: Long,
    ttl: Duration,
    private val timeProvider: TimeProviderService,
) {
    private val deadlineElapsedRealtime: Long =
        saturatingAdd(receivedAtElapsedRealtime, ttl.inWholeMilliseconds)

    fun isExpired(): Boolean = timeProvider.elapsedRealtime() >= deadlineElapsedRealtime

    fun remainingMs(): Long =
        (deadlineElapsedRealtime - timeProvider.elapsedRealtime()).coerceAtLeast(0L)

    // Clamps to Long.MAX_VALUE instead of wrapping around on overflow.
    private fun saturatingAdd(a: Long, b: Long): Long {
        val sum = a + b
        // Overflow happened only when both operands' sign bits differ from the sum's.
        if (((a xor sum) and (b xor sum)) < 0) {
            return Long.MAX_VALUE
        }
        return sum
    }
}

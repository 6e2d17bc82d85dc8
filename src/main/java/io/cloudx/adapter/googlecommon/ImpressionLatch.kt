/*
 * Arbitrates one impression between two reporters through a single atomic flag. win is a
 * compare-and-set, and the fallback job calls win itself after graceMs, so the fallback and a paid
 * event can't both report.
 */
package io.cloudx.adapter.googlecommon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets exactly one of two reporters claim an ad's impression: the paid event, which carries the
 * revenue, or a fallback that fires [graceMs] after Google counted the impression.
 */
class ImpressionLatch(
    private val scope: CoroutineScope,
    private val graceMs: Long,
) {
    private val claimed = AtomicBoolean(false)
    private var fallback: Job? = null

    /** True for the first caller only. */
    fun win(): Boolean = claimed.compareAndSet(false, true)

    /** Runs [onFallback] after the grace period unless the impression is claimed first. */
    fun scheduleFallback(onFallback: () -> Unit) {
        // Scheduling twice, or after a claim, starts no second timer.
        if (claimed.get() || fallback?.isActive == true) return
        fallback = scope.launch {
            delay(graceMs)
            if (win()) onFallback()
        }
    }

    fun cancel() {
        // Cancelling does not claim, so a later win can still succeed.
        fallback?.cancel()
        fallback = null
    }
}

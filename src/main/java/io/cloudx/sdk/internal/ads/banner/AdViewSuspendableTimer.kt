/*
 * Implements a pausable countdown for banner refresh by combining five boolean flows into one
 * counting signal. awaitTimeout waits for counting to turn on, then races the remaining time
 * against counting turning off, and subtracts the elapsed uptime each round. Public setters flip
 * the backing flows. When inline video ends, a due time stored in pendingDueMillis can replace the
 * time left. destroy holds the gate closed for good, so a waiting awaitTimeout stays suspended
 * until its coroutine is cancelled.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The banner refresh timer. [awaitTimeout] counts down only while auto-refresh is on, no inline
 * video plays and the banner is visible (or the visibility check is bypassed); it holds in
 * between and goes on with the time left.
 */
internal class AdViewSuspendableTimer(
    bannerVisibility: StateFlow<Boolean>,
    autoRefreshEnabled: Boolean,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private val enabled = MutableStateFlow(autoRefreshEnabled)
    private val inlineVideoActive = MutableStateFlow(false)
    private val visibilityBypassed = MutableStateFlow(false)
    private val destroyed = MutableStateFlow(false)

    /**
     * combine re-evaluates on every change of any input; destroyed forces false whatever the other
     * inputs are.
     */
    private val counting = combine(
        enabled, inlineVideoActive, visibilityBypassed, destroyed, bannerVisibility,
    ) { on, video, bypassed, gone, visible -> on && !video && !gone && (bypassed || visible) }

    /** A new due time for the current wait, set when inline video ends. */
    @Volatile
    private var pendingDueMillis: Long? = null

    val isAutoRefreshEnabled: Boolean
        get() = enabled.value

    /** When true the countdown also runs while the banner is not visible. */
    var bypassVisibilityCheck: Boolean
        get() = visibilityBypassed.value
        set(value) {
            visibilityBypassed.value = value
        }

    fun pause() {
        enabled.value = false
    }

    fun resume() {
        enabled.value = true
    }

    /**
     * Holds the countdown while inline video plays. When it ends, [dueTimeMillis] (if given)
     * becomes the time left of the current wait.
     */
    fun setInlineVideoActive(active: Boolean, dueTimeMillis: Long? = null) {
        // The due time is stored before the flag flips, so awaitTimeout finds it once counting
        // resumes.
        if (!active) pendingDueMillis = dueTimeMillis
        inlineVideoActive.value = active
    }

    /** Suspends until [timeoutMillis] of counting time have passed. */
    suspend fun awaitTimeout(timeoutMillis: Long) {
        // A due time left over from an earlier wait is dropped so that it cannot cut this wait
        // short.
        pendingDueMillis = null
        var remaining = timeoutMillis
        while (remaining > 0) {
            counting.first { it }
            // Example: in a 30000 ms wait, 10000 ms count and then video plays; it ends with a due
            // time of 5000, so remaining becomes 5000 instead of 20000.
            pendingDueMillis?.let {
                remaining = it
                pendingDueMillis = null
            }
            val startedAt = timeProvider.uptimeMillis()
            // Null means the time ran out before the countdown was held.
            withTimeoutOrNull(remaining) { counting.first { !it } } ?: return
            // Example: remaining 30000, held after 12000 ms of uptime, so 18000 carries into the
            // next round.
            remaining -= timeProvider.uptimeMillis() - startedAt
        }
    }

    /** Holds every wait for good. */
    fun destroy() {
        destroyed.value = true
    }
}

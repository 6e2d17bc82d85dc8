package io.cloudx.sdk.internal.ads

import androidx.annotation.MainThread
import io.cloudx.sdk.CloudXError

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Validator that prevents a request from starting its network work after its
 * request context has become invalid.
 *
 * Only one operation can observe/transition OPEN -> STARTED. If [close] wins,
 * later [tryStart] calls observe CLOSED and return false. A denial from the
 * commit validator moves the gate to DENIED and completes [deniedStart].
 */
@MainThread
internal class NetworkRequestStartGate(
    private val commitValidator: ((() -> Unit) -> CloudXError?)? = null,
) {
    private companion object {
        const val OPEN = 0
        const val STARTED = 1
        const val CLOSED = 2
        const val DENIED = 3
    }

    private val lock = Any()
    private var state = OPEN
    private val denied = CompletableDeferred<CloudXError>()

    @get:MainThread
    val didStart: Boolean
        get() = synchronized(lock) { state == STARTED }

    @MainThread
    fun tryStart(): Boolean {
        var denial: CloudXError? = null
        var didStart = false
        synchronized(lock) {
            if (state != OPEN) return false
            // The validator may run the callback to move to STARTED itself while it still holds
            // its context; the lock is held throughout, so close cannot slip in between.
            val callbackContextDenial = commitValidator?.invoke { state = STARTED }
            if (callbackContextDenial == null) {
                // Only sets STARTED when the validator did not already do so through the callback.
                if (state == OPEN) state = STARTED
                didStart = true
            } else {
                state = DENIED
                denial = callbackContextDenial
            }
        }
        // Completed outside the lock so awaiting coroutines resume without the lock held; DENIED
        // is terminal, so this runs at most once.
        denial?.let(denied::complete)
        return didStart
    }

    /**
     * Closes the gate if no request has started yet. It does not affect a
     * network request that has already started.
     */
    @MainThread
    fun close() {
        synchronized(lock) {
            // A started or denied gate stays as it is; close only stops a request that has not
            // begun.
            if (state == OPEN) {
                state = CLOSED
            }
        }
    }

    @get:MainThread
    val deniedStart: Deferred<CloudXError>
        get() = denied
}

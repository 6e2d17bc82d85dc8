/*
 * Guards network request starts against readiness and config revision read from Bundle snapshots,
 * with all state kept under one lock. Callers get a Permit for a revision from createPermit and
 * then wrap it with createGate; the gate re-checks state at start time and runs commit only if
 * nothing has changed.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

internal class WaterfallRequestStartCoordinator {
    private val lock = Any()
    private var ready = false
    private var configRevision: String? = null
    private var generation = 0L
    private var active = true

    /**
     * A null snapshot or a failed read counts as not ready with no revision; generation advances
     * only on a real change, so repeated identical snapshots keep existing permits valid.
     */
    fun observe(snapshot: Bundle?) {
        val (nextReady, nextRevision) = runCatching {
            val nextRevision = snapshot?.getString(CONFIG_REVISION_KEY)?.takeIf { it.isNotBlank() }
            // A blank revision forces not ready even when the ready flag is true.
            val nextReady = snapshot?.getBoolean(READY_KEY, false) == true && nextRevision != null
            nextReady to nextRevision
        }.getOrElse {
            false to null
        }
        synchronized(lock) {
            if (
                ready == nextReady && configRevision == nextRevision
            ) {
                return
            }
            ready = nextReady
            configRevision = nextRevision
            generation += 1L
        }
    }

    fun createPermit(selectedRevision: String): CXResult<Permit> = synchronized(lock) {
        when {
            !active -> configurationUnavailableError().toFailure()
            !ready -> readinessUnavailableError().toFailure()
            configRevision != selectedRevision -> staleRevisionError().toFailure()
            else -> Permit(generation, selectedRevision).toSuccess()
        }
    }

    fun createGate(permit: Permit): NetworkRequestStartGate = NetworkRequestStartGate { commit ->
        synchronized(lock) {
            when {
                !active -> configurationUnavailableError()
                !ready -> readinessUnavailableError()
                // The generation check catches any change in between, even a switch to not ready
                // and back to ready with the same revision.
                generation != permit.generation || configRevision != permit.configRevision -> staleRevisionError()
                else -> {
                    // commit runs inside the lock, so state cannot change between the check and
                    // the commit; null means the start is allowed.
                    commit()
                    null
                }
            }
        }
    }

    fun invalidate() {
        synchronized(lock) {
            // Once inactive, observe may still update ready and revision, but permits and gates
            // keep failing because active stays false.
            if (!active) return
            active = false
            ready = false
            configRevision = null
            generation += 1L
        }
    }

    private fun readinessUnavailableError(): CloudXError = CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
        "AppLovin Waterfall readiness changed before vendor invocation"
    )

    private fun staleRevisionError(): CloudXError = CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
        "Stale AppLovin Waterfall config revision"
    )

    private fun configurationUnavailableError(): CloudXError = CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
        "AppLovin Waterfall configuration is no longer active"
    )

    private companion object {
        const val CONFIG_REVISION_KEY = "configRevision"
        const val READY_KEY = "ready"
    }

    data class Permit(
        val generation: Long,
        val configRevision: String
    )
}

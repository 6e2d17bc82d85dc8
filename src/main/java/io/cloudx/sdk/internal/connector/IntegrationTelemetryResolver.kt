package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.jvm.functions.Function2

/**
 * Wires optional integration telemetry bridges into the [EventTelemetryTracker].
 *
 * Bridge classes are resolved by name through [AdapterObjectLoader], so a missing integration
 * is simply skipped, and `attach(secret, drain)` is invoked reflectively.
 *
 * Events a bridge sends before its attach has been accepted are held in a bounded buffer
 * (up to 64; further events are dropped while it is full) and replayed into the tracker once
 * the attach succeeds.
 */
internal object IntegrationTelemetryResolver {

    private val logger = CXLogger.forComponent("IntegrationTelemetryResolver")

    /**
     * Integration bridges to probe, in order.
     */
    val DEFAULT_CANDIDATES: List<Candidate> = listOf(
        Candidate(
            className = "io.cloudx.integration.gam.internal.GamTelemetryBridge",
            source = "integration-gam-prebid",
        ),
    )

    /** A bridge class to load reflectively, with the `source` tag its events report under. */
    data class Candidate(val className: String, val source: String)

    /** Shared secret the bridges expect in `attach`; must match the constant compiled into each bridge. */
    private const val SECRET = "cx-integration-bridge-v1"

    /**
     * Probes each candidate bridge by name, attaches a drain that forwards its events into
     * [tracker], and replays anything buffered before the attach was accepted.
     *
     * Each candidate resolves independently: a missing class is skipped, and a bridge that
     * throws (or declines by not returning `true`) is logged and its buffered events are
     * discarded.
     *
     * Each candidate gets its own [DrainGate], which holds the tracker only through a
     * [WeakReference], so the bridge's reference to the drain never keeps the tracker alive.
     */
    fun resolveAndAttach(tracker: EventTelemetryTracker, candidates: List<Candidate> = DEFAULT_CANDIDATES) {
        for (candidate in candidates) {
            // A null result means the class is absent or failed to load; that candidate is skipped
            // with no gate created.
            val bridge = AdapterObjectLoader.load(candidate.className, logger) ?: continue
            // The gate exists before attach is invoked, so events the bridge sends from inside
            // attach are buffered rather than lost.
            val gate = DrainGate(candidate.source, tracker)
            val accepted = try {
                // Typed as a Kotlin function type so it is a Function2 instance and matches the
                // reflective attach signature.
                val drain: (event: String, payloadJson: String) -> Unit = { event, payloadJson ->
                    gate.drain(event, payloadJson)
                }
                val attach = bridge.javaClass.getMethod("attach", String::class.java, Function2::class.java)
                // A null, non-Boolean or false result all count as declined.
                attach.invoke(bridge, SECRET, drain) as? Boolean == true
            } catch (t: Throwable) {
                // Rethrow cancellation; any other failure counts as a declined attach.
                if (t is CancellationException) throw t
                logger.e("Bridge attach failed for ${candidate.className}", t)
                false
            }
            if (accepted) {
                gate.enableAndReplay()
                logger.i("Attached integration telemetry bridge: ${candidate.className}")
            } else {
                gate.discard()
                logger.d("Integration telemetry bridge declined attach: ${candidate.className}")
            }
        }
    }

    /**
     * Per-candidate drain gate: buffers `(event, payloadJson)` pairs until [enableAndReplay]
     * drains them into the [EventTelemetryTracker]. Enabling happens under a lock shared with
     * [drain]'s buffer-or-forward decision, and the replay re-checks the buffer under the lock
     * each pass, so events are forwarded in arrival order. The tracker is held via
     * [WeakReference] so the gate, which lives inside the bridge's closure, does not keep it alive.
     */
    private class DrainGate(private val source: String, tracker: EventTelemetryTracker) {
        private val trackerRef = WeakReference(tracker)
        private val lock = Any()
        private var pending: ArrayDeque<Pair<String, String>>? = ArrayDeque()

        /** Set once the replay has emptied the buffer; read without the lock on the fast path. */
        @Volatile private var enabled = false

        // Both guarded by `lock`; each warning is logged at most once per gate.
        private var warnedOnOverflow = false
        private var warnedOnCollectedTracker = false

        /**
         * Buffers the event while disabled (under [lock]); once enabled the event is forwarded
         * straight into the tracker — unless the tracker was collected, in which case it is
         * dropped with a single WARN.
         */
        fun drain(event: String, payloadJson: String) {
            // Fast path without the lock: once enabled is true the buffer is already gone, so
            // forwarding directly keeps order.
            if (enabled) {
                emit(event, payloadJson)
                return
            }
            val shouldEmit = synchronized(lock) {
                val queue = pending
                // A null buffer means either the replay finished (enabled) or the bridge was
                // declined (still disabled, so the event is dropped).
                if (queue == null) {
                    enabled // buffer gone: forward only if the replay enabled the gate
                } else {
                    // At 64 buffered events the new event is dropped rather than evicting an older
                    // one, so the buffer keeps the earliest events.
                    if (queue.size >= MAX_BUFFERED) {
                        if (!warnedOnOverflow) {
                            warnedOnOverflow = true
                            logger.w(
                                "Buffer full at $MAX_BUFFERED pre-attach events from $source; " +
                                    "dropping further events until the backlog replay completes",
                            )
                        }
                    } else {
                        queue.addLast(event to payloadJson)
                    }
                    false
                }
            }
            // Emitted outside the lock so tracker work never runs while holding it.
            if (shouldEmit) emit(event, payloadJson)
        }

        private fun emit(event: String, payloadJson: String) {
            // The tracker can be collected while the bridge still holds this drain; that case
            // falls through to the single warning.
            val t = trackerRef.get()
            if (t != null) {
                t.trackIntegrationEvent(source, event, payloadJson)
                return
            }
            // The flag is flipped under the lock so concurrent drains log the warning once between
            // them.
            val warn = synchronized(lock) {
                if (warnedOnCollectedTracker) false else {
                    warnedOnCollectedTracker = true
                    true
                }
            }
            if (warn) {
                logger.w(
                    "Dropping integration telemetry from $source: the drain outlived the tracker it " +
                        "was attached to (SDK re-initialized or deinitialized)",
                )
            }
        }

        /**
         * Replays buffered events oldest-first, re-checking the buffer under [lock] each pass so
         * events appended while replaying are replayed too, then flips enabled together with the
         * final empty check — any drain after that forwards directly.
         */
        fun enableAndReplay() {
            while (true) {
                val (event, payloadJson) = synchronized(lock) {
                    // A null buffer here means the gate was discarded or already enabled, so there
                    // is nothing to replay.
                    val queue = pending ?: return
                    if (queue.isEmpty()) {
                        pending = null
                        // Enabled is set in the same locked step that sees the empty buffer, so no
                        // drain can queue an event after the final check.
                        enabled = true
                        return
                    }
                    queue.removeFirst()
                }
                // Each event is emitted outside the lock; drains arriving meanwhile queue behind
                // it and are picked up on a later pass.
                emit(event, payloadJson)
            }
        }

        /** Drops a declined bridge's buffer; its later events are dropped as well. */
        fun discard() = synchronized(lock) {
            // Enabled stays false, so later drains see a null buffer and drop their events.
            pending = null
        }

        private companion object {
            const val MAX_BUFFERED = 64
        }
    }
}

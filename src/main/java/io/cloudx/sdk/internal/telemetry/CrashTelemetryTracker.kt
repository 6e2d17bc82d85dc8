/*
 * Each tracker holds the config payload and the endpoint, which updatePayload and updateEndpoint
 * may replace at any time; record reads them at crash time. record builds a JSON body with a
 * telemetry header, the SDK block, the exception class, message, thread name and full stack trace.
 * It appends that body to the pending store while the process is still alive.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

/**
 * Records crashes that come from the SDK's own code. One handler per process chains in front of the
 * process's uncaught exception handler and records through the latest init's tracker; a crash with
 * an `io.cloudx.` frame is written to [pendingEventStore] as an event for the crash endpoint, and the
 * next start's pending-event retry sends it. The crash then goes on to the previous handler. With no
 * endpoint, nothing is recorded.
 */
internal class CrashTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    @Volatile private var configPayload: String,
    @Volatile private var endpointUrl: String?,
    private val trustedClock: TrustedClock,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
) {
    /**
     * latest is set before install, so a crash right after installing already records through this
     * tracker.
     */
    init {
        latest = this
        install()
    }

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    fun updateEndpoint(endpointUrl: String?) {
        this.endpointUrl = endpointUrl
    }

    internal fun record(thread: Thread, throwable: Throwable) {
        val url = endpointUrl ?: return
        if (!throwable.isFromSdk()) return
        val body = JSONObject().apply {
            put("header", newTelemetryHeader(trustedNowMs = trustedClock.now()))
            put("sdk", sdkBlockProvider.create().toJson())
            // An empty payload is left out of the body.
            if (configPayload.isNotEmpty()) put("configTelemetryPayload", configPayload)
            put("exceptionClass", throwable.javaClass.name)
            throwable.message?.let { put("message", it) }
            put("threadName", thread.name)
            put("stackTrace", throwable.stackTraceToString())
        }
        // Writing to disk instead of sending lets the event outlive the crashing process.
        pendingEventStore.append(PendingTelemetryEvent(url, body.toString()))
    }

    /** True when the throwable or one of its causes passed through the SDK's code. */
    private fun Throwable.isFromSdk(): Boolean =
        generateSequence(this) { it.cause }.take(MAX_CAUSES)
            .any { t -> t.stackTrace.any { it.className.startsWith(SDK_PACKAGE) } }

    private companion object {
        const val SDK_PACKAGE = "io.cloudx."
        const val MAX_CAUSES = 10

        /** The tracker of the latest init, the one the config's rewire updates. */
        @Volatile var latest: CrashTelemetryTracker? = null
        private var installed = false

        @Synchronized fun install() {
            // Later trackers add no handlers; they only become latest, which the single handler
            // reads on each crash.
            if (installed) return
            installed = true
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching { latest?.record(thread, throwable) }
                previousHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}

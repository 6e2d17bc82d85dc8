/*
 * Keeps log lines in a bounded in-memory queue. track fills it on the logging thread, and flush
 * drains it on the tracker's scope. Either a timer job or a full batch starts flush. flush takes
 * every queued line under the lock, adds the SDK block and the config payload to each, and posts
 * them in chunks through EventTelemetryApi. The queue and scheduledSend are guarded by the same
 * lock, and posting happens outside it.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Ships SDK log lines to [endpointUrl] in batches: a batch goes [TelemetryLogsConfig.sendIntervalSeconds]
 * after its first line, or as soon as [TelemetryLogsConfig.maxBatchSize] lines wait. Past
 * [TelemetryLogsConfig.maxQueueSize] waiting lines the oldest is dropped. A batch whose send
 * fails is dropped.
 */
internal class RemoteLogTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    @Volatile private var configPayload: String?,
    private val endpointUrl: String,
    private val logsConfig: TelemetryLogsConfig,
    private val trustedClock: TrustedClock,
    private val api: EventTelemetryApi,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker"),
) {
    /**
     * Every read and write of the queue happens inside synchronized(queue).
     */
    private val queue = ArrayDeque<JSONObject>()
    /**
     * Guarded by the queue lock. Null means no timer is pending, so at most one timer job exists
     * at a time.
     */
    private var scheduledSend: Job? = null

    fun updatePayload(configPayload: String) {
        // Lines already queued pick up the new payload too, because flush reads configPayload only
        // when it sends.
        this.configPayload = configPayload
    }

    /** Queues one line; cheap, as it runs on the logging thread. */
    fun track(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        val line = JSONObject().apply {
            // The header's timestamp is taken when the line is logged, not when it is sent.
            put("header", newTelemetryHeader(trustedNowMs = trustedClock.now()))
            put("level", level.name)
            put("tag", tag)
            put("message", message)
            throwable?.let { put("throwable", it.stackTraceToString()) }
        }
        synchronized(queue) {
            // The bound is raised to at least 1, so a maxQueueSize of 0 still keeps the newest
            // line. With 500, the 501st line evicts the oldest.
            if (queue.size >= logsConfig.maxQueueSize.coerceAtLeast(1)) queue.removeFirst()
            queue.addLast(line)
            // With maxBatchSize 50, the 50th queued line triggers an immediate flush. A value of 0
            // or less flushes on every line.
            if (queue.size >= logsConfig.maxBatchSize) {
                scheduledSend?.cancel()
                scheduledSend = null
                // This flush job is not tracked, so it can overlap with another flush; each takes
                // only what is queued when it locks.
                scope.launch { flush() }
            } else if (scheduledSend == null) {
                scheduledSend = scope.launch {
                    // sendIntervalSeconds is in seconds and delay takes milliseconds; 30 gives
                    // 30000 ms.
                    delay(logsConfig.sendIntervalSeconds * 1_000)
                    // The timer clears itself before flushing, so a line tracked during the send
                    // starts a new timer instead of waiting on a finished one.
                    synchronized(queue) { scheduledSend = null }
                    flush()
                }
            }
        }
    }

    /** Sends every waiting line, [TelemetryLogsConfig.maxBatchSize] lines per post. */
    internal suspend fun flush() {
        // Lines are removed before the send and posted outside the lock, so the logging thread
        // never waits on the network. Lines whose send fails are not put back.
        val lines = synchronized(queue) { queue.toList().also { queue.clear() } }
        if (lines.isEmpty()) return
        val payload = configPayload
        // For example, 120 lines with maxBatchSize 50 go out as 50, 50 and 20. The first failed
        // post ends the flush, so that chunk and every later chunk are lost.
        lines.chunked(logsConfig.maxBatchSize.coerceAtLeast(1)).forEach { batch ->
            val records = batch.map { line ->
                line.put("sdk", sdkBlockProvider.create().toJson())
                // A null or empty payload leaves the key out. Every chunk of one flush uses the
                // same payload, read once above.
                if (!payload.isNullOrEmpty()) line.put("configTelemetryPayload", payload)
                line
            }
            // A failure is not logged, so it can't feed a line of its own back into the next batch.
            if (api.post(endpointUrl, records) is CXResult.Failure) return
        }
    }
}

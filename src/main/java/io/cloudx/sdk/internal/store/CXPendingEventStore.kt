/*
 * Persists items of any type as text lines, with the caller supplying encode and decode. append
 * and readAllAndClear share one lock. A read therefore never sees a half-written line from this
 * store, and an append never lands in a file that was just read and deleted. create builds the
 * telemetry instance, storing the endpoint URL and the event as one JSON object per line.
 */
package io.cloudx.sdk.internal.store

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import java.io.File
import org.json.JSONObject

/**
 * Items kept on disk until they are read back, one encoded item per line of [file]. An item that
 * would grow the file past [maxFileSizeBytes] is dropped.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val encode: (T) -> String,
    private val decode: (String) -> T?,
    @Volatile private var maxFileSizeBytes: Long,
) {
    private val logger = CXLogger.forComponent("CXPendingEventStore")
    private val lock = Any()

    /** Applies to later [append]s; items already kept stay. */
    fun updateMaxFileSizeBytes(maxFileSizeBytes: Long) {
        this.maxFileSizeBytes = maxFileSizeBytes
    }

    fun append(item: T) {
        // The trailing newline keeps one item per line, which readAllAndClear relies on. An
        // encoder that put a newline inside its output would split the item into lines that fail
        // to decode.
        val line = encode(item) + "\n"
        synchronized(lock) {
            val size = if (file.exists()) file.length() else 0L
            // Counts UTF-8 bytes, not characters. For example, with 900 bytes stored, a 150-byte
            // line and a limit of 1000, the total of 1050 exceeds the limit and the item is
            // dropped.
            if (size + line.toByteArray().size > maxFileSizeBytes) {
                logger.w("Pending store full (${size}B), dropping an item")
                return
            }
            runCatching { file.appendText(line) }
                .onFailure { logger.w("Pending store write failed", it) }
        }
    }

    /** Every kept item, oldest first; the store is empty afterwards. Lines that no longer decode are skipped. */
    fun readAllAndClear(): List<T> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
        file.delete()
        // A line that throws while decoding, or decodes to null, is skipped and the other items
        // are kept.
        lines.filter { it.isNotBlank() }.mapNotNull { runCatching { decode(it) }.getOrNull() }
    }

    companion object {
        private const val FILE_NAME = "cloudx_pending_events"

        /** The store of failed telemetry events, in the app's files folder. */
        fun create(context: Context): CXPendingEventStore<PendingTelemetryEvent> = CXPendingEventStore(
            file = File(context.filesDir, FILE_NAME),
            encode = { JSONObject().put("endpointUrl", it.endpointUrl).put("event", it.event).toString() },
            decode = { JSONObject(it).let { json -> PendingTelemetryEvent(json.getString("endpointUrl"), json.getString("event")) } },
            maxFileSizeBytes = TelemetryEventsConfig().maxPendingStoreSizeBytes,
        )
    }
}

/*
 * Collects telemetry metrics into a bounded in-memory queue after config and sampling checks, then
 * posts them as JSON to an endpoint. Once an endpoint is known, two coroutines start: a timer that
 * flushes every send interval, and a lifecycle collector that flushes on ON_STOP. Queue access is
 * guarded by the instance monitor, while starting and stopping the loops is guarded by loopLock. A
 * flush drains the whole queue and sends one POST per distinct config payload; entries from a
 * failed send are not requeued.
 */
package io.cloudx.sdk.internal.telemetry

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

internal class MetricsTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    @Volatile private var configPayload: String,
    @Volatile private var endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    @Volatile private var config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val trustedClock: TrustedClock,
    private val random: Random = Random.Default,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
    private val appLifecycleEvents: Flow<Lifecycle.Event>? = null,
) {
    private val logger = CXLogger.forComponent("MetricsTelemetryTracker")
    private val queue = ArrayDeque<QueueEntry>()
    @Volatile
    private var sendJob: Job? = null
    @Volatile
    private var lifecycleJob: Job? = null
    private val loopLock = Any()
    /**
     * Guarded by loopLock. Nothing resets it, so after stop() neither updateEndpoint nor
     * startLoops can restart the loops.
     */
    private var stopped = false

    init {
        // With a null endpoint here, the loops stay idle until updateEndpoint supplies a non-null
        // URL.
        if (endpointUrl != null) startLoops()
    }

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }

    fun updateConfig(config: TelemetryMetricsConfig) {
        this.config = config
    }

    fun updateEndpoint(endpointUrl: String?) {
        synchronized(loopLock) {
            if (stopped) return
            // Setting null does not stop the loops: track then drops new metrics, and flush
            // returns early, leaving already queued entries in place.
            this.endpointUrl = endpointUrl
            if (endpointUrl != null) {
                startLoops()
            }
        }
    }

    private fun startLoops() {
        synchronized(loopLock) {
            // A non-null sendJob marks the loops as started, so repeated endpoint updates never
            // launch duplicate loops.
            if (stopped || sendJob != null) return
            logger.d("Starting metrics tracker (interval=${config.sendIntervalSeconds}s, maxQueue=${config.maxQueueSize}, sampleRate=${config.sampleRate}, metrics=${config.metrics.keys})")
            sendJob = scope.launch {
                while (isActive) {
                    // The interval is re-read on each iteration, so a change from updateConfig
                    // applies after the current wait ends.
                    delay(config.sendIntervalSeconds.toDuration(DurationUnit.SECONDS))
                    flush()
                }
            }
            val events = appLifecycleEvents ?: processLifecycleEvents()
            lifecycleJob = scope.launch {
                events.collect { event ->
                    if (event == Lifecycle.Event.ON_STOP) {
                        flush()
                    }
                }
            }
        }
    }

    fun track(metric: TelemetryMetric) {
        if (endpointUrl == null) return

        val metricConfig = config.metrics[metric.name]
        if (metricConfig == null) {
            logger.v("Skipping ${metric.name} (not in config)")
            return
        }

        // nextDouble is in [0, 1), so a rate of 0.25 keeps about a quarter of calls. Together with
        // the per-metric gate below, the rates multiply: 0.5 and 0.5 keep about 25%.
        if (config.sampleRate < 1.0 && random.nextDouble() > config.sampleRate) {
            logger.v("Sampled out ${metric.name} (global gate)")
            return
        }

        if (metricConfig.sampleRate < 1.0 && random.nextDouble() > metricConfig.sampleRate) {
            logger.v("Sampled out ${metric.name} (per-metric gate)")
            return
        }

        val header = newTelemetryHeader(
            id = randomUUID(),
            timeCreatedMs = metric.timestamp,
            trustedNowMs = trustedClock.now(),
        )

        val entry = QueueEntry(
            header = header,
            metric = metric,
            configPayload = originConfigPayload(metric) ?: configPayload,
        )

        synchronized(this) {
            // A maxQueueSize of 0 or below acts as 1. Only one entry is evicted per insert, so if
            // updateConfig shrinks the limit, the queue can stay above it for a while.
            val max = config.maxQueueSize.coerceAtLeast(1)
            if (queue.size >= max) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.metric.name}")
            }
            queue.addLast(entry)
            logger.v("Queued ${metric.name} (queue size: ${queue.size})")
        }

        // AdExpired metrics are flushed immediately.
        if (metric is TelemetryMetric.AdExpired) {
            // This flushes the entire queue, not just this metric, on a separate coroutine.
            scope.launch { flush() }
        }
    }

    fun stop() {
        synchronized(loopLock) {
            stopped = true
            logger.d("Stopping metrics tracker")
            sendJob?.cancel()
            sendJob = null
            lifecycleJob?.cancel()
            lifecycleJob = null
        }
    }

    internal suspend fun flush() {
        val url = endpointUrl ?: return
        // Snapshot and clear happen under one lock, so metrics tracked during the send go into the
        // emptied queue for the next flush.
        val entries = synchronized(this) {
            val copy = queue.toList()
            queue.clear()
            copy
        }
        if (entries.isEmpty()) return

        // Entries with an empty payload are sent without the configTelemetryPayload field.
        val groupedByConfig = entries.groupBy { it.configPayload }
        for ((cfgPayload, group) in groupedByConfig) {
            val json = JSONObject()
            json.put("sdk", sdkBlockProvider.create().toJson())
            if (cfgPayload.isNotEmpty()) {
                json.put("configTelemetryPayload", cfgPayload)
            }
            // Each metric name becomes a JSON key holding an array. For example, two AdExpired
            // entries and one other metric produce two keys, one holding two objects.
            val grouped = group.groupBy { it.metric.name }
            for ((metricName, metricEntries) in grouped) {
                val array = JSONArray()
                metricEntries.forEach { qe ->
                    val metricJson = qe.metric.toJson()
                    metricJson.put("header", qe.header)
                    array.put(metricJson)
                }
                json.put(metricName, array)
            }

            logger.d("Flushing ${group.size} metrics")

            // Failures are only logged; the group's entries have already left the queue and are
            // lost.
            when (val result = api.post(url, json)) {
                is CXResult.Success -> {
                    logger.d("Successfully sent ${group.size} metrics (first-party)")
                }

                is CXResult.Failure -> {
                    logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
                }
            }
        }
    }

    private data class QueueEntry(
        val header: JSONObject,
        val metric: TelemetryMetric,
        val configPayload: String,
    )
}

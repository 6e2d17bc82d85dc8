/*
 * Runs the telemetry trackers against real HTTP on localhost. Each test gets its own
 * MockWebServer, and all share one OkHttpClient and an IO scope whose SupervisorJob parents every
 * send the trackers launch. Tests enqueue responses, trigger tracking, call settle to wait for the
 * launched work, then read request bodies back in order with nextBody. The first test boots
 * StandInSdk with its own server and checks the init event and metrics it receives. The rest build
 * EventTelemetryTracker, MetricsTelemetryTracker and RemoteLogTelemetryTracker directly to check
 * retries, pending storage, batching by name and log-level filtering.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.StandInSdk
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelemetryDeliveryTest {

    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    private val client = OkHttpClient()
    private val sdkBlock = SDKBlockProvider(context, "1.0.0", null)
    /**
     * The SupervisorJob keeps one failed send from cancelling the rest and lets settle find every
     * launched child.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Port 0 lets the system choose a free port, which url() then reads back.
     */
    @Before
    fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stop() = server.shutdown()

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    /** Waits for everything the trackers launched. */
    private fun settle() = runBlocking { while (job.children.any()) job.children.toList().joinAll() }

    /**
     * Waits up to 5 seconds for the next request and parses its body as a JSON array. It returns
     * null when no request arrives, and each call consumes one request.
     */
    private fun nextBody(): JSONArray? = server.takeRequest(5, TimeUnit.SECONDS)?.body?.readUtf8()?.let(::JSONArray)

    /**
     * Every endpoint but one is null, and the one set points at this server's /events/error path.
     */
    private fun eventTracker(store: CXPendingEventStore<PendingTelemetryEvent>) = EventTelemetryTracker(
        sdkBlockProvider = sdkBlock,
        configPayload = "cfg",
        endpoints = EventTelemetryEndpoints(
            null, null, null, null, null, null, null, null, null, null, url("/events/error"), null, null,
        ),
        api = EventTelemetryApi(context) { client },
        pendingEventStore = store,
        trustedClock = TrustedClock(),
        scope = scope,
    )

    @Test
    fun theInitEventAndMetricsReachTheServersEndpoints() = StandInSdk().use { sdk ->
        assertTrue(StandInSdk.runUntil {
            // runUntil keeps checking until both paths have been hit and returns false if that
            // never happens.
            sdk.server.requestsTo("/events/init").isNotEmpty() && sdk.server.requestsTo("/metrics").isNotEmpty()
        })

        // Events are posted as a JSON array, and the init event is its first element.
        val event = JSONArray(sdk.server.requestsTo("/events/init").single().body).getJSONObject(0)
        assertEquals("cfg-standin-1", event.getString("configTelemetryPayload"))
        assertEquals("com.ralriren.bmx2mainactivity", event.getJSONObject("sdk").getString("bundle"))
        assertFalse(event.isNull("header"))
        // The config's metrics, batched by name: the config request, the adapters' and mediators' init.
        val metrics = JSONObject(sdk.server.requestsTo("/metrics").first().body)
        assertEquals("cfg-standin-1", metrics.getString("configTelemetryPayload"))
        // The config request's metric records the HTTP status the SDK received.
        assertEquals(200, metrics.getJSONArray("sdk_init_request").getJSONObject(0).getInt("httpCode"))
        // adaptersCount must equal the number of bidders in the loaded config.
        assertEquals(
            CXSdk.instance.sdkContext!!.config.bidders.size,
            metrics.getJSONArray("adapter_init_all").getJSONObject(0).getInt("adaptersCount"),
        )
        val mediatorInit = metrics.getJSONArray("mediator_init").getJSONObject(0)
        assertEquals("applovin", mediatorInit.getString("mediatorName"))
        // The error field is present but JSON null when the mediator's init succeeded.
        assertTrue(mediatorInit.isNull("error"))
    }

    @Test
    fun aFailedEventIsRetriedThenKeptAndResentUnlessTheServerRefusedIt() {
        val store = CXPendingEventStore.create(context)
        val tracker = eventTracker(store)
        // maxRetries 1 allows two attempts per event, and a zero base delay makes the retry
        // immediate.
        tracker.updateEventsConfig(TelemetryEventsConfig(maxRetries = 1, retryBaseDelaySeconds = 0.0))

        // A 5xx is retried by the API; a success at the retry keeps nothing.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse())
        tracker.trackError("retried", null)
        settle()
        // Two requests arrive: the 503 and the retry that succeeded.
        assertEquals(2, server.requestCount)
        // Both bodies are drained so that later nextBody calls see only the following events.
        repeat(2) { nextBody() }

        // Failing every attempt keeps the event; a client error drops it.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        tracker.trackError("kept", null)
        settle()
        // The header from the first failed attempt is kept to compare against the resend.
        val keptHeader = nextBody()!!.getJSONObject(0).getJSONObject("header").toString()
        nextBody()
        // A 400 gets one request with no retry, and the event is dropped instead of stored.
        server.enqueue(MockResponse().setResponseCode(400))
        tracker.trackError("refused", null)
        settle()
        nextBody()

        // The kept event goes out as it was built, header included, and only once.
        server.enqueue(MockResponse())
        // retryPendingEvents sends what the store holds, which is only the event that failed twice
        // with 500.
        tracker.retryPendingEvents()
        settle()
        val resent = nextBody()!!
        assertEquals(1, resent.length())
        assertEquals("kept", resent.getJSONObject(0).getString("message"))
        assertEquals(keptHeader, resent.getJSONObject(0).getJSONObject("header").toString())
        // The successful resend emptied the store, so a second retry sends no request at all.
        tracker.retryPendingEvents()
        settle()
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun configuredMetricsAreBatchedByNameAndAFailedBatchIsDropped() = runBlocking {
        // The hour-long interval keeps the timer from sending during the test, and emptyFlow
        // supplies no lifecycle triggers. Only explicit flush calls send, and only
        // time_to_first_ad is configured.
        val tracker = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlock,
            configPayload = "cfg",
            endpointUrl = url("/metrics"),
            api = MetricsTelemetryApi(context) { client },
            config = TelemetryMetricsConfig(
                sendIntervalSeconds = 3600,
                metrics = mapOf("time_to_first_ad" to TelemetryMetricsConfig.Metric()),
            ),
            trustedClock = TrustedClock(),
            scope = scope,
            appLifecycleEvents = emptyFlow(),
        )
        tracker.track(TelemetryMetric.TimeToFirstAd(10))
        tracker.track(TelemetryMetric.TimeToFirstAd(20))
        server.enqueue(MockResponse())
        tracker.flush()

        val batch = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("cfg", batch.getString("configTelemetryPayload"))
        val metrics = batch.getJSONArray("time_to_first_ad")
        // Both samples land in one array under the metric's name, in the order they were tracked.
        assertEquals(listOf(10L, 20L), (0 until metrics.length()).map { metrics.getJSONObject(it).getLong("elapsedMs") })
        assertFalse(metrics.getJSONObject(0).isNull("header"))

        // The batch refused with 500 is dropped. Neither the second flush nor stop resends it, so
        // the server sees two requests in total.
        server.enqueue(MockResponse().setResponseCode(500))
        tracker.track(TelemetryMetric.TimeToFirstAd(30))
        tracker.flush()
        tracker.flush()
        tracker.stop()
        assertEquals(2, server.requestCount)
    }

    @Test
    fun logLinesFromTheConfiguredLevelShipInBatches() {
        // maxBatchSize 2 means the two lines that pass the level fill a batch. That batch ships
        // without waiting for the hour-long interval.
        val tracker = RemoteLogTelemetryTracker(
            sdkBlock, "cfg", url("/log"), TelemetryLogsConfig(sendIntervalSeconds = 3600, maxBatchSize = 2),
            TrustedClock(), EventTelemetryApi(context) { client }, scope,
        )
        // With the WARN threshold, the DEBUG line is filtered out while the WARN and ERROR lines
        // pass.
        val handler = RemoteLogHandler(RemoteLogConfig(CloudXLogLevel.WARN), tracker)
        server.enqueue(MockResponse())
        handler.log(CloudXLogLevel.DEBUG, "Tag", "below the level", null)
        handler.log(CloudXLogLevel.WARN, "Tag", "warned", null)
        handler.log(CloudXLogLevel.ERROR, "Tag", "failed", IllegalStateException("x"))
        settle()

        val lines = nextBody()!!
        assertEquals(listOf("warned", "failed"), (0 until lines.length()).map { lines.getJSONObject(it).getString("message") })
        // The level is written by name, and each line also carries the config payload.
        assertEquals("ERROR", lines.getJSONObject(1).getString("level"))
        assertEquals("cfg", lines.getJSONObject(1).getString("configTelemetryPayload"))
    }
}

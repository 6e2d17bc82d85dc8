/*
 * Tests CXNeftaService session handling. Lifecycle events are fed through a MutableSharedFlow, and
 * time comes from a clock the test moves through the local variable now. The state repository,
 * request provider and API are real, with the API pointed at StandInAdServer's /nefta/init, so the
 * server's recorded requests show when an init was sent. The service handles events
 * asynchronously, so each step polls the service state until it reflects the expected clock value.
 */
package io.cloudx.sdk.internal.nefta

import adserver.StandInAdServer
import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.StandInSdk
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CXNeftaServiceTest {

    @Test
    fun aForegroundStartsASessionWithTheServersUserIdAndAQuickReturnResumesIt() {
        val server = StandInAdServer().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // With no subscriber, tryEmit drops the event, so the test waits for the service to
            // subscribe before emitting.
            val events = MutableSharedFlow<Lifecycle.Event>(extraBufferCapacity = 4)
            var now = 1_000_000L
            // The clock lambda reads now on every call, so changing now moves the service's time.
            service = CXNeftaService(
                stateRepo = runBlocking { CXNeftaStateRepository.create(app) },
                requestProvider = CXNeftaRequestProvider(app, "US"),
                api = CXNeftaApi(app, sdkEndpoint = "${server.baseUrl}/nefta/init"),
                appLifecycleEvents = events,
                clock = { now },
            )
            StandInSdk.runUntil { events.subscriptionCount.value > 0 }

            events.tryEmit(Lifecycle.Event.ON_START)
            assertTrue(StandInSdk.runUntil { service.getState().nuid.isNotEmpty() })
            val first = service.getState()
            assertEquals(0, first.sessionId)
            // The session starts at the clock value when the foreground event arrived.
            assertEquals(now, first.sessionStartTimestamp)

            // Back within 30 minutes: the same session goes on, with no new init.
            background(events) { ++now }
            // The time away is 60 seconds, well under 30 minutes.
            now += 60_000
            events.tryEmit(Lifecycle.Event.ON_START)
            StandInSdk.runUntil { service.getState().lastActiveTimestamp == now }
            // Still only the first init request.
            assertEquals(1, server.requestsTo("/nefta/init").size)
            assertEquals(first.nuid, service.getState().nuid)

            // After 30 minutes away a new session starts and carries the user id to the server.
            background(events) { ++now }
            // The time away is 31 minutes, just past the 30-minute limit.
            now += 31 * 60_000
            events.tryEmit(Lifecycle.Event.ON_START)
            assertTrue(StandInSdk.runUntil { service.getState().sessionId == 1 })
            // The second init request body carries the nuid from the first.
            assertEquals(first.nuid, JSONObject(server.requestsTo("/nefta/init")[1].body).getString("nuid"))
            service.cancel()
        } finally {
            server.stop()
        }
    }

    /**
     * Assigned inside the test and read by background().
     */
    private lateinit var service: CXNeftaService

    /** The app goes to the background at the time [at] gives; returns once the service noted it. */
    private fun background(events: MutableSharedFlow<Lifecycle.Event>, at: () -> Long) {
        // Evaluated once, so the wait compares against the same value the service should record
        // for the stop.
        val stoppedAt = at()
        events.tryEmit(Lifecycle.Event.ON_STOP)
        StandInSdk.runUntil { service.getState().lastActiveTimestamp == stoppedAt }
    }
}

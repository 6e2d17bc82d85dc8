/*
 * Covers CXPendingEventStore, a file-backed queue with a byte cap that readAllAndClear drains.
 * Also covers CrashTelemetryTracker, which installs the process's default uncaught-exception
 * handler. That handler writes SDK crashes into such a store together with the tracker's endpoint
 * and config payload. The crash test restores the earlier handler in finally so later tests start
 * with the handler they expect.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PendingTelemetryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storeKeepsItemsWithinItsSizeAndGivesThemBackOnce() {
        // Strings are stored as themselves, with a 40-byte file limit.
        val store = CXPendingEventStore<String>(File(context.filesDir, "pending-test"), { it }, { it }, 40)
        store.append("a".repeat(20))
        // 21 + 31 bytes would pass the 40-byte cap, so this one is dropped.
        store.append("b".repeat(30))
        // Raising the cap to 100 lets the next 31-byte item fit beside the first. The item dropped
        // earlier does not come back.
        store.updateMaxFileSizeBytes(100)
        store.append("c".repeat(30))

        // Surviving items come back in append order, and the read empties the store.
        assertEquals(listOf("a".repeat(20), "c".repeat(30)), store.readAllAndClear())
        assertEquals(emptyList<String>(), store.readAllAndClear())
    }

    @Test
    fun onlySdkCrashesAreKeptForTheCrashEndpoint() {
        val store = CXPendingEventStore.create(context)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // Two inits, then a crash: the process's one handler records it for the latest init only.
            CrashTelemetryTracker(
                SDKBlockProvider(context, "1.0.0", null), "old", "http://127.0.0.1:2/crash", TrustedClock(), store,
            )
            val tracker = CrashTelemetryTracker(
                SDKBlockProvider(context, "1.0.0", null), "cfg", "http://127.0.0.1:1/crash", TrustedClock(), store,
            )
            // An SDK-frame crash reaches the installed handler. It is recorded for the later
            // tracker, which is why the kept row has port 1 and payload cfg.
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), crash("io.cloudx.sdk.internal.ads.CXAdLoader"))
            // The top frame's class is outside the io.cloudx.sdk package, so this crash is not
            // recorded.
            tracker.record(Thread.currentThread(), crash("com.example.game.Level"))
            // With the endpoint cleared, even an SDK crash is not stored.
            tracker.updateEndpoint(null)
            tracker.record(Thread.currentThread(), crash("io.cloudx.sdk.internal.ads.CXAdLoader"))

            val kept = store.readAllAndClear()
            assertEquals(1, kept.size)
            assertEquals("http://127.0.0.1:1/crash", kept[0].endpointUrl)
            val body = JSONObject(kept[0].event)
            assertEquals(IllegalStateException::class.java.name, body.getString("exceptionClass"))
            assertEquals("cfg", body.getString("configTelemetryPayload"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    /**
     * The single stack frame's class name decides whether the crash counts as the SDK's.
     */
    private fun crash(className: String) = IllegalStateException("boom").apply {
        stackTrace = arrayOf(StackTraceElement(className, "run", "File.kt", 1))
    }
}

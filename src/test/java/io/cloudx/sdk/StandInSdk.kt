package io.cloudx.sdk

import adserver.StandInAdServer
import io.cloudx.sdk.internal.config.ConfigCacheStore
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.testing.CXInitServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Test helper: the SDK initialized, as an app does, against a fresh stand-in ad server. Close it
 * to deinitialize and stop the server.
 */
class StandInSdk(appKey: String = StandInAdServer.APP_KEY) : AutoCloseable {
    val server = StandInAdServer().start()

    /** What the listener got: the configuration, or the error. */
    var configuration: CloudXSdkConfiguration? = null
        private set
    var error: CloudXError? = null
        private set

    init {
        // A config an earlier test cached points at that test's server.
        ConfigCacheStore.instance(RuntimeEnvironment.getApplication()).wipe()
        @Suppress("DEPRECATION")
        CXDebugConfig.initServer = CXInitServer.Custom(server.initUrl)
        CloudX.initialize(RuntimeEnvironment.getApplication(), appKey, null, object : CloudXInitializationListener {
            override fun onInitialized(configuration: CloudXSdkConfiguration) {
                this@StandInSdk.configuration = configuration
            }

            override fun onInitializationFailed(error: CloudXError) {
                this@StandInSdk.error = error
            }
        })
        runUntil { configuration != null || error != null }
    }

    override fun close() {
        CloudX.deinitialize()
        server.stop()
    }

    companion object {
        /** Runs the main looper (and waits for background work) until [done], for at most [timeoutMs]. */
        fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                if (System.currentTimeMillis() > deadline) return false
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                Thread.sleep(20)
            }
            return true
        }
    }
}

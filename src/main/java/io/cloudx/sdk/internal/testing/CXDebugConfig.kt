package io.cloudx.sdk.internal.testing

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Interceptor

/**
 * Internal debug/test toggles. Not part of the public SDK API surface.
 */
@Deprecated(message = "Internal use only. Do not use.")
object CXDebugConfig {
    /**
     * Logger tagged with this object's component name.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("CXDebugConfig")

    /**
     * Which init server the SDK talks to. Defaults to [CXInitServer.Production].
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var initServer: CXInitServer = CXInitServer.Production

    /**
     * Asset path of a synthetic bid response to use instead of a real one; null when unused.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var syntheticBidResponseAssetPath: String? = null

    /**
     * Whether in-session debug config may be applied.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var inSessionConfigApplyEnabled: Boolean = false

    /**
     * When non-null, forces the SDK's test mode to this value.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var forceTestMode: Boolean? = null

    /**
     * Allows OMID verification resources to be fetched over plain HTTP. Off by default.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var allowCleartextOmidVerification: Boolean = false

    /**
     * Enables the sinkhole rescue. Defaults to `true`; disabling it bumps
     * [sinkholeRescueEpoch].
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    @Volatile
    var sinkholeRescueEnabled: Boolean = true
        set(value) {
            // The new value is stored before the epoch is bumped, so a reader that sees the new
            // epoch also sees rescue disabled.
            field = value
            // Only disabling bumps the epoch; re-enabling leaves it unchanged, so holders of an
            // older epoch value can tell a disable happened since.
            if (!value) sinkholeRescueEpoch.incrementAndGet()
        }

    /**
     * Incremented on every set to false, including repeated ones; it only grows.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    val sinkholeRescueEpoch: AtomicInteger = AtomicInteger()

    /**
     * Debug-only OkHttp interceptors. Empty by default.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var debugHttpInterceptors: List<Interceptor> = emptyList()

    /**
     * When non-null, used in place of the app's own package name.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var packageNameOverride: String? = null

    /**
     * Control hooks for the vast-cert debug creative. Debug-app only.
     */
    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    var vastCertControlSurface: VastCertControlSurface? = null

    /**
     * Hooks the debug app installs through vastCertControlSurface to drive the vast-cert creative.
     */
    interface VastCertControlSurface {
        fun toggleMuted()

        fun clickCta()
    }

    @Deprecated(message = "Internal use only. Do not use.")
    @JvmStatic
    fun deinitialize() {
        // Logs before delegating so the call is traceable even if deinitialization fails.
        logger.i("deinitialize()")
        // Delegates to the shared SDK instance; this object holds no state of its own to tear
        // down.
        CXSdk.instance.deinitialize()
    }

}

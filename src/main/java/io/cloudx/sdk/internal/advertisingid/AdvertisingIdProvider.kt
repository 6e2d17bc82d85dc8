/*
 * One provider exists per process, through ContextSingleton. load returns the volatile cache when
 * it is set, and otherwise reads on the IO context through reflection. warmUp only triggers that
 * first load. Every failure yields an info with a null id and limit-ad-tracking false, and this
 * fallback is cached like a real read, so it is not retried.
 */
package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext

/**
 * Reads the advertising id through Google Play services' ads identifier client, which the SDK
 * doesn't bundle: it is looked up by name, and an app without it reports no id. The first read is
 * kept for the rest of the process.
 */
class AdvertisingIdProvider(private val context: Context) {

    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Volatile so that a value written on an IO thread is seen by later callers on any thread. No
     * lock is taken, so two concurrent first loads can both read, and the last write stays.
     */
    @Volatile
    private var cached: AdvertisingIdInfo? = null

    suspend fun warmUp() {
        load()
    }

    /** Runs on IO: the client makes a blocking call to Play services. */
    suspend fun load(): AdvertisingIdInfo = cached ?: withIOContext {
        read().also { cached = it }
    }

    private fun read(): AdvertisingIdInfo = try {
        val client = Class.forName(CLIENT_CLASS)
        // getAdvertisingIdInfo is static, hence the null receiver for invoke.
        val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
        // The nested Info class is looked up by its JVM binary name, with $ separating it from the
        // outer class.
        val infoClass = Class.forName("$CLIENT_CLASS\$Info")
        // getId may return null, hence the cast to String?. The Boolean cast unboxes the
        // limit-ad-tracking flag.
        AdvertisingIdInfo(
            advertisingId = infoClass.getMethod("getId").invoke(info) as String?,
            isLimitAdTrackingEnabled = infoClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean,
        )
    } catch (e: ClassNotFoundException) {
        logger.d("Play services ads identifier not present; no advertising id")
        // An app without the client class gets no id and limit-ad-tracking false.
        AdvertisingIdInfo(advertisingId = null, isLimitAdTrackingEnabled = false)
    } catch (e: Exception) {
        // Includes the client's own failures (Play services missing or outdated), wrapped by invoke.
        logger.w("Advertising id unavailable", e)
        AdvertisingIdInfo(advertisingId = null, isLimitAdTrackingEnabled = false)
    }

    companion object {
        private const val CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient"

        /**
         * ContextSingleton builds the provider from a Context through the constructor reference,
         * and instance returns its result.
         */
        private val singleton = ContextSingleton(::AdvertisingIdProvider)
        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }
}

/** A null [advertisingId] means none could be read. */
data class AdvertisingIdInfo(
    val advertisingId: String?,
    val isLimitAdTrackingEnabled: Boolean,
)

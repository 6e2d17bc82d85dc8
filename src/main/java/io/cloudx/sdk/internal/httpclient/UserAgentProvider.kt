package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides a consistent User-Agent string across the app, preferring real WebView UA.
 * Android Chrome used as fallback.
 *
 * The real WebView `getDefaultUserAgent(context)` call is expensive, so it is resolved lazily in
 * [warmUp], persisted to [store] between runs, and seeded from the persisted value by
 * [seedFromCache]. Synchronous reads always return something instantly
 * (real UA → persisted UA → fallback).
 */
internal class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val store: UserAgentStore = SharedPreferencesUserAgentStore(context),
) {
    private val logger = CXLogger.forComponent("UserAgentProvider")

    private val lock = Any()

    /** Best UA known this process: the persisted value, then the resolved WebView UA. */
    @Volatile
    private var warmedUserAgent: String? = null

    /** True once the WebView resolve has run this process; gates the lazy warm. */
    @Volatile
    private var resolvedInProcess: Boolean = false

    /** Whether the (cheap, blocking) persisted-value seed has been attempted this process. */
    private var seedAttempted: Boolean = false

    private val webViewUserAgent: String? by lazy {
        try {
            val ua = WebSettings.getDefaultUserAgent(context)
            if (ua.isNullOrBlank()) null else ua
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent", e)
            null
        }
    }

    /**
     * This is a blocking path: first access runs the WebView call on the calling thread.
     */
    internal val userAgent: String by lazy {
        webViewUserAgent ?: buildFallbackUserAgent()
    }

    /**
     * Seeds the UA from the persisted store value (blocking, idempotent). It does NOT run the
     * WebView resolve; that is deferred to [warmUp].
     */
    fun seedFromCache() {
        synchronized(lock) {
            if (seedAttempted) return
            seedAttempted = true
            // A UA already set by warmUp wins over the persisted value.
            if (warmedUserAgent != null) return
            // A failing read is treated like an empty store; blank persisted values are ignored.
            val cached = runCatching { store.read() }.getOrNull()
            warmedUserAgent = cached?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Resolves the real WebView default UA and records it (in memory, and persisted when it
     * changed). No-op once resolved in-process.
     */
    fun warmUp() {
        if (resolvedInProcess) return
        // Seeding first makes warmedUserAgent hold the persisted value, so an unchanged WebView UA
        // is not written to the store again.
        seedFromCache() // cheap; ensures the persisted-value suppression guard is up to date
        // If the WebView UA is unavailable, resolvedInProcess stays false and a later warmUp call
        // retries the seed, but the lazy result is cached, so it never retries the WebView call
        // itself.
        val real = webViewUserAgent ?: return
        // Compare and assign under the lock so a concurrent seedFromCache cannot overwrite the
        // real UA with the persisted one afterwards; the persisted value is rewritten only when it
        // differs.
        val changed = synchronized(lock) {
            val identical = warmedUserAgent == real
            warmedUserAgent = real
            resolvedInProcess = true
            !identical
        }
        if (changed) {
            // The store write runs outside the lock; a failure only costs the next run its seed,
            // and the in-memory value stays set.
            runCatching { store.write(real) }.onFailure {
                logger.w("Could not persist the WebView user agent", it)
            }
        }
    }

    /** The resolved UA (real WebView UA once warmed/persisted), or `null` if not yet known. Never
     * resolves synchronously. */
    fun userAgentOrNull(): String? = warmedUserAgent

    /** The resolved real UA, or a synthesized fallback if none is cached yet. Never resolves
     * synchronously. */
    fun userAgentOrFallback(): String = warmedUserAgent ?: buildFallbackUserAgent()

    private fun buildFallbackUserAgent(): String {
        val info = deviceInfoProvider.deviceInfo
        val osVersion = info.osv.ifBlank { "10" }
        val model = info.model.takeIf { it.isNotBlank() } ?: "Android"
        val formFactor = if (info.tablet) "" else "Mobile "
        return "Mozilla/5.0 (Linux; Android $osVersion; $model) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 ${formFactor}Safari/537.36"
    }

    companion object {
        private val singleton = ContextSingleton { context ->
            UserAgentProvider(
                context = context,
                deviceInfoProvider = DeviceInfoProvider.instance(context),
            )
        }

        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}

package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Application-scoped [OkHttpClient]s for CloudX HTTP calls: a core client plus renderer,
 * keep-alive-pinging and gzip flavors derived from it.
 */
internal object CloudXHttpClient {

    // HTTP/2 keep-alive ping interval, below the 30s call timeout.
    private const val KEEP_ALIVE_PING_SECONDS = 25L

    // Adds HTTP/2 keep-alive pings to a builder.
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(KEEP_ALIVE_PING_SECONDS, TimeUnit.SECONDS)

    /**
     * retryOnConnectionFailure is off, so a failed connection surfaces to the caller instead of
     * being retried silently within the 30s call budget.
     */
    private val singleton = ContextSingleton {
        OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(it)))
            .addInterceptor(createLoggingInterceptor())
            .apply { CXDebugConfig.debugHttpInterceptors.forEach { interceptor -> addInterceptor(interceptor) } }
            .addNetworkInterceptor(ConnectionStateInterceptor())
            .eventListenerFactory(
                ConnectionStateEventListener.factory(OkHttpMetricsEventListener.factory()),
            )
            .dns(CloudXResilientDns.forContext(it))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Renderer flavor of [instance] that resolves hosts through [CloudXResilientDns.forRenderer].
     */
    private val rendererSingleton = ContextSingleton {
        // Derived through newBuilder, so the renderer client shares the core client's connection
        // pool, dispatcher, interceptors and timeouts and only swaps the DNS.
        instance(it).newBuilder()
            .dns(CloudXResilientDns.forRenderer(it))
            .build()
    }

    /**
     * Keep-alive-pinging flavor of [instance].
     */
    private val pingingSingleton = ContextSingleton {
        instance(it).newBuilder().withKeepAlivePing().build()
    }

    /**
     * [instance] with gzip request compression added as a network interceptor.
     */
    private val gzipSingleton = ContextSingleton {
        instance(it).newBuilder()
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()
    }

    /**
     * Keep-alive-pinging counterpart of [gzipSingleton].
     */
    private val pingingGzipSingleton = ContextSingleton {
        // Built from the gzip client rather than the pinging one, so it keeps the gzip interceptor
        // and then adds the ping interval.
        gzipInstance(it).newBuilder().withKeepAlivePing().build()
    }

    /**
     * Hosts already prewarmed in this process, so each host is warmed at most once.
     */
    private val prewarmedHosts: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Application-scoped core [OkHttpClient], created lazily on first use.
     */
    fun instance(context: Context): OkHttpClient = singleton.get(context)

    /**
     * [instance] variant for renderer/CDN loads, using the [CloudXResilientDns.forRenderer] resolver.
     */
    fun rendererInstance(context: Context): OkHttpClient = rendererSingleton.get(context)

    /** Pinging flavor of [instance] - keeps long-lived HTTP/2 connections alive with pings. */
    fun pingingInstance(context: Context): OkHttpClient = pingingSingleton.get(context)

    /**
     * GZIP flavor of [instance] - compresses request bodies.
     */
    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /** GZIP flavor of [pingingInstance]. */
    fun pingingGzipInstance(context: Context): OkHttpClient = pingingGzipSingleton.get(context)

    /**
     * Host of the configured init server, or `null` if its URL doesn't parse.
     */
    private fun unifiedHost(): String? = CXDebugConfig.initServer.url.toHttpHostOrNull()

    /**
     * `true` when [url]'s host equals [unifiedHost] (case-insensitive); `false` for any URL
     * that doesn't parse or whose host differs.
     */
    internal fun isUnifiedHost(url: String): Boolean =
        url.toHttpHostOrNull()?.equals(unifiedHost(), ignoreCase = true) == true

    /**
     * Picks the client for [url]'s host: [pingingInstance] on the unified CloudX host
     * ([isUnifiedHost]), the core [instance] otherwise.
     */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /**
     * GZIP sibling of [clientFor]: [pingingGzipInstance] on the unified host, [gzipInstance]
     * otherwise.
     */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    // ===== Connection prewarm =====
    //
    // Opens a connection to a host ahead of its first real request. The unified host
    // ([unifiedHost]) is routed to the pinging client by [clientFor].

    internal fun isHostPrewarmed(url: String): Boolean =
        url.toHttpHostOrNull()?.let { it in prewarmedHosts } ?: false

    /**
     * Clears the once-per-process guard so tests can warm the same host again.
     */
    internal fun resetPrewarmedHostsForTest() = prewarmedHosts.clear()

    /**
     * Resolves and opens a throwaway connection to [url]'s host with an OkHttp `HEAD` on a
     * background daemon thread. Best-effort; each host is warmed at most once per process.
     */
    fun prewarm(context: Context, url: String) {
        val host = url.toHttpHostOrNull() ?: return
        // Set.add returns false when another caller already claimed the host, so concurrent calls
        // warm each host once; the host stays marked even if the warm-up later fails.
        if (!prewarmedHosts.add(host)) return
        // Build the client and send the HEAD off the caller's thread, with the DNS rescue
        // suppressed for this warm-up request.
        val appContext = context.applicationContext
        // Daemon thread, so a slow or hanging HEAD never keeps the process alive; the 30s call
        // timeout bounds it otherwise.
        Thread({
            val client = try {
                // Client construction runs here so the lazy singleton setup stays off the caller's
                // thread; a failure only ends this warm-up.
                clientFor(appContext, url)
            } catch (e: Exception) {
                CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                return@Thread
            }
            // Rescue is suppressed so a warm-up failure does not trigger the resilient DNS
            // fallback path.
            CloudXResilientDns.withRescueSuppressed { prewarmConnection(client, url) }
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    /**
     * Prewarms the connection to the configured init server host.
     */
    fun prewarmUnifiedHost(context: Context) = prewarm(context, CXDebugConfig.initServer.url)

    /**
     * Sends an internal `HEAD` request to [url] on [client] and closes the response; failures
     * are logged at debug level.
     */
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        // Marked internal so interceptors can tell this warm-up request apart from real traffic.
        val request = Request.Builder()
            .url(url)
            .head()
            .markInternal()
            .build()
        try {
            // Closing the response through use releases the connection back to the pool, which
            // keeps it open for the first real request.
            client.newCall(request).execute().use {
                // Closing the response is enough.
            }
        } catch (e: Exception) {
            // Prewarm is best-effort - swallow failure but keep a debug breadcrumb.
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}")
        }
    }
}

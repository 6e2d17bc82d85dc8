package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.os.Build
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * The [Dns] of the SDK's clients: walks [rungs] in order and returns the first answer left
 * non-empty by [usableAnswers]. The first rung is the primary resolver; the later ones are rescue
 * rungs, walked only while the sinkhole rescue is enabled and not suppressed on this thread
 * ([withRescueSuppressed]). A failed rung, or one that answers with sinkholes only (which marks
 * [DnsFilteredState.shared]), passes the lookup on to the next rung.
 */
internal class CloudXResilientDns(private val rungs: List<ResolverRung>) : Dns {

    private val logger = CXLogger.forComponent("CloudXResilientDns")

    override fun lookup(hostname: String): List<InetAddress> {
        var lastError: Throwable? = null
        for ((index, rung) in rungs.withIndex()) {
            if (index > 0 && (rescueSuppressed.get() == true || !sinkholeRescueEnabled())) break
            val answers = resolveCatching { rung.resolver.resolve(hostname) }
                .onFailure {
                    logger.d("${rung.name} could not resolve $hostname: $it")
                    lastError = it
                }
                .getOrNull() ?: continue
            val usable = answers.usableAnswers(hostname)
            if (usable.isNotEmpty()) return usable
            if (answers.isNotEmpty()) {
                logger.w("${rung.name} answered $hostname with sinkhole addresses only")
                DnsFilteredState.shared.markFiltered()
            }
        }
        throw UnknownHostException("No resolver could resolve $hostname").apply {
            lastError?.let { initCause(it) }
        }
    }

    companion object {
        // Timeout of the cache-bypass rungs, as in the init rescue client.
        private const val CACHE_BYPASS_TIMEOUT_MS = 2000L

        private val rescueSuppressed = ThreadLocal<Boolean>()

        // The system resolver first; for the SDK's own hosts a cache-bypass rung (API 29+) and
        // the pinned init-host lookup rescue it.
        private val contextDns = ContextSingleton {
            CloudXResilientDns(systemAndCacheBypass() + ResolverRung("initHost", CloudXInitHostLookup.shared))
        }

        // Creative/CDN hosts are rescued by the cache-bypass rung only.
        private val rendererDns = ContextSingleton { CloudXResilientDns(systemAndCacheBypass()) }

        private fun systemAndCacheBypass(): List<ResolverRung> = buildList {
            add(ResolverRung("system", systemResolver()))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(ResolverRung("cacheBypass", CacheBypassHostResolver(CACHE_BYPASS_TIMEOUT_MS)))
            }
        }

        /** The process-wide DNS of the core client. */
        fun forContext(context: Context): Dns = contextDns.get(context)

        /** The process-wide DNS of the renderer client. */
        fun forRenderer(context: Context): Dns = rendererDns.get(context)

        /** The platform resolver ([Dns.SYSTEM]). */
        fun systemResolver(): HostResolver = HostResolver { Dns.SYSTEM.lookup(it) }

        fun sinkholeRescueEnabled(): Boolean = CXDebugConfig.sinkholeRescueEnabled

        /** Runs [block] with the rescue rungs skipped for lookups made on this thread. */
        fun <T> withRescueSuppressed(block: () -> T): T {
            val previous = rescueSuppressed.get()
            rescueSuppressed.set(true)
            try {
                return block()
            } finally {
                rescueSuppressed.set(previous)
            }
        }
    }
}

// Converts any resolver throwable into a Result failure.
inline fun <T> resolveCatching(block: () -> T): Result<T> =
    try {
        // Any non-fatal throwable, including runtime exceptions, becomes a failure so callers
        // never need try/catch.
        Result.success(block())
    }
    // Propagate fatal JVM errors rather than swallowing them as DNS failures.
    catch (e: VirtualMachineError) {
        throw e
    }
    catch (t: Throwable) {
        Result.failure(t)
    }

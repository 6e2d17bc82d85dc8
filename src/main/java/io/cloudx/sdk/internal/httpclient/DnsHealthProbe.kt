package io.cloudx.sdk.internal.httpclient

import android.os.Build

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/**
 * - HEALTHY: the system resolver's routable answers overlap with the bypass resolver's.
 * - SUSPECT_SINKHOLE: the system resolver returned only non-routable addresses.
 * - SUSPECT_DISJOINT: the system resolver returned routable addresses, but none matched the bypass
 *   resolver's routable set.
 * - SUSPECT_FAILED: the system resolver failed or returned no addresses.
 * - SUSPECT_SLOW: the system resolver exceeded the budget.
 * - UNKNOWN: no bypass resolver available, or the bypass resolver gave no usable reference answer.
 */
enum class ResolverVerdict {
    HEALTHY, SUSPECT_SINKHOLE, SUSPECT_DISJOINT, SUSPECT_FAILED, SUSPECT_SLOW, UNKNOWN
}

/** True for the SUSPECT_* verdicts: the system resolver's answer is not to be trusted. */
internal val ResolverVerdict.isSuspect: Boolean
    get() = this != ResolverVerdict.HEALTHY && this != ResolverVerdict.UNKNOWN

/**
 * True when a cache-bypass request should hedge the regular one. A sinkhole doesn't warrant it
 * while the sinkhole rescue is enabled: the regular client's DNS then rescues it itself.
 */
internal val ResolverVerdict.warrantsHedge: Boolean
    get() = isSuspect && !(this == ResolverVerdict.SUSPECT_SINKHOLE && CloudXResilientDns.sinkholeRescueEnabled())

/**
 * Checks the system resolver against a cache-bypassing resolver for the same hostname.
 *
 * Both resolvers run concurrently; the bypass answer is awaited first as the reference, then the
 * system answer is awaited for at most [systemBudgetMs].
 */
class DnsHealthProbe(
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    private val bypassResolver: HostResolver? = defaultBypassResolver(),
    private val systemBudgetMs: Long = SYSTEM_BUDGET_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    suspend fun probe(hostname: String): ResolverVerdict {
        if (bypassResolver == null) {
            return ResolverVerdict.UNKNOWN
        }

        val systemDeferred = scope.async { resolveCatching { systemResolver.resolve(hostname) } }
        val bypassDeferred = scope.async { resolveCatching { bypassResolver.resolve(hostname) } }

        // The bypass answer is the reference, so it is awaited first; a failure or empty list from
        // it leaves nothing to compare against.
        val bypassAnswers = bypassDeferred.await().getOrNull(/* ignore throwing - unknown */)?.takeIf {
            it.isNotEmpty()
        } ?: run {
            // Cancel the still-running system lookup so it does not outlive a probe that has
            // already returned.
            systemDeferred.cancel()
            return ResolverVerdict.UNKNOWN
        }

        val bypassRoutable = bypassAnswers.routableAnswers()

        // The budget starts only after the bypass answer arrives, so a probe can take the bypass
        // time plus up to 1500 ms.
        val deadline = scope.async { delay(systemBudgetMs) }
        val systemResult = select<Result<List<InetAddress>>?> {
            systemDeferred.onAwait { it }
            deadline.onJoin { null }
        }
        // Stop the timer once the select has picked a winner so the delay coroutine does not
        // linger in the scope.
        deadline.cancel()

        if (systemResult == null) {
            systemDeferred.cancel()
            return ResolverVerdict.SUSPECT_SLOW
        }
        if (systemResult.isFailure) {
            return ResolverVerdict.SUSPECT_FAILED
        }
        val systemResolved = systemResult.getOrThrow()
        if (systemResolved.isEmpty()) {
            return ResolverVerdict.SUSPECT_FAILED
        }

        val routable = systemResolved.routableAnswers()
        if (routable.isEmpty()) {
            return ResolverVerdict.SUSPECT_SINKHOLE
        }

        // Checked after the sinkhole test so an all-non-routable system answer is reported even
        // when the bypass set has no routable entries.
        if (bypassRoutable.isEmpty()) {
            return ResolverVerdict.UNKNOWN
        }
        // A single shared routable address is enough; for example, system {A, B} against bypass
        // {B, C} is HEALTHY.
        return if (routable.any { it in bypassRoutable })
            ResolverVerdict.HEALTHY
        else
            ResolverVerdict.SUSPECT_DISJOINT
    }

    companion object {
        private const val SYSTEM_BUDGET_MS = 1_500L

        /**
         * `CacheBypassHostResolver` on API 29+, otherwise `null`, in which case `probe()` returns
         * `UNKNOWN`.
         */
        fun defaultBypassResolver(): HostResolver? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                CacheBypassHostResolver()
            else null
    }
}

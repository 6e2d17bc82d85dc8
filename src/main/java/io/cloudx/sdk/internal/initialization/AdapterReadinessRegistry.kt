package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks mediation adapter Ready/Failed state per [AdNetwork].
 *
 * - [markReady] / [markFailed] / [markStarted] notify listeners via [revision]; [markReady] also
 *   invokes the optional [setOnReadyListener] callback.
 * - [awaitInitConcluded] suspends until an adapter has concluded (Ready or Failed); it resolves
 *   immediately if already concluded, and resolves on the first terminal transition otherwise.
 */
internal class AdapterReadinessRegistry {
    private val logger: CloudXLogger = CXLogger.forComponent("AdapterReadinessRegistry")

    private enum class Readiness { Ready, Failed }

    private val states = ConcurrentHashMap<AdNetwork, Readiness>()
    /**
     * Started is kept apart from states so a started but unconcluded network reads as Initializing
     * rather than NotStarted.
     */
    private val started = Collections.newSetFromMap(ConcurrentHashMap<AdNetwork, Boolean>())

    /** Singular listener invoked whenever an adapter transitions to Ready. */
    @Volatile
    private var onReady: ((AdNetwork) -> Unit)? = null
    /**
     * Setting the listener replaces the previous one; only one is held at a time.
     */
    fun setOnReadyListener(listener: (AdNetwork) -> Unit) { onReady = listener }

    /**
     * The revision only counts changes; collectors re-read the registry state rather than reading
     * a payload from it.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /**
     * Per-network latch completed on first Ready OR Failed. Reused across calls so a waiter that
     * attaches mid-flight still receives the signal.
     */
    private val latches = ConcurrentHashMap<AdNetwork, CompletableDeferred<Unit>>()

    fun markStarted(network: AdNetwork) {
        started += network
        // Every call bumps the revision, even for an already started network, so collectors can be
        // woken by a repeat.
        _revision.update { it + 1 }
    }

    fun markReady(network: AdNetwork) = conclude(network, Readiness.Ready)

    fun markFailed(network: AdNetwork) = conclude(network, Readiness.Failed)

    /** First terminal transition wins; later calls for the same network are no-ops. */
    private fun conclude(network: AdNetwork, readiness: Readiness) {
        // putIfAbsent makes the first Ready or Failed final, so the latch completes, the listener
        // fires and the revision bumps at most once per network.
        if (states.putIfAbsent(network, readiness) != null) return
        // The latch is completed before the listener runs, so waiters resume even if the listener
        // throws or blocks.
        latchFor(network).complete(Unit)
        if (readiness == Readiness.Ready) notifyReady(network)
        _revision.update { it + 1 }
    }

    /**
     * Invoked when an adapter transitions to Ready. Calls happen inline on the transitioning
     * caller's thread — keep the listener non-blocking.
     */
    private fun notifyReady(network: AdNetwork) {
        // A throwing listener is logged and swallowed so it cannot stop the revision bump that
        // follows.
        runCatching { onReady?.invoke(network) }
            .onFailure { logger.e("Ready listener failed for $network", it) }
    }

    fun isStarted(network: AdNetwork): Boolean = network in started

    fun isReady(network: AdNetwork): Boolean = states[network] == Readiness.Ready

    fun isFailed(network: AdNetwork): Boolean = states[network] == Readiness.Failed

    /**
     * Live snapshot of adapters that have been started but not yet concluded.
     */
    fun inProgress(): Set<AdNetwork> = started.filter { it !in states.keys }.toSet()

    /**
     * Suspends until the adapter has concluded its init (Ready or Failed). Resolves immediately if
     * already concluded, or if it was never started.
     */
    suspend fun awaitInitConcluded(network: AdNetwork) {
        // Never-started networks return at once instead of creating a latch that only a later
        // conclude would complete.
        if (network in states.keys || network !in started) return
        // latchFor shares one deferred with conclude, so a waiter that attaches before the
        // conclusion still resumes.
        latchFor(network).await()
    }

    private fun latchFor(network: AdNetwork): CompletableDeferred<Unit> =
        latches.getOrPut(network) { CompletableDeferred() }

    fun statusOf(network: AdNetwork): AdapterInitStatus = when (states[network]) {
        Readiness.Ready -> AdapterInitStatus.Ready
        Readiness.Failed -> AdapterInitStatus.Failed
        null -> if (network in started) AdapterInitStatus.Initializing else AdapterInitStatus.NotStarted
    }
}

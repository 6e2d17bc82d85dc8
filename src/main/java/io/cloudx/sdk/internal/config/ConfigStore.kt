package io.cloudx.sdk.internal.config

import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the live config, decides whether an incoming candidate may overwrite it, diffs each
 * applied candidate against the current config, and publishes one [ConfigSnapshot] per applied
 * candidate.
 *
 * Every transport delivers a candidate through [applyCandidate] / [apply]. Decisions are
 * serialized by an internal mutex; the publish is a single [StateFlow] assignment.
 *
 * Apply rule:
 *  - Both the current config and the candidate carry a non-zero revision: if both report an
 *    algorithm and the algorithms differ, the version alone decides. Otherwise apply iff
 *    [ConfigRevision.isBehind] passes; an older version is [ApplyResult.Rejected]
 *    (`older_version`), anything else is [ApplyResult.NoOp].
 *  - Either side carries no revision: apply iff the candidate was fetched later (monotonic clock),
 *    else [ApplyResult.Rejected] (`older_fetch`).
 *
 * Non-Init candidates are structurally validated first: non-empty bidders, non-blank auction
 * endpoint and at least one ad unit are required, otherwise the candidate is rejected with a cause
 * and the live config stands. Init is exempt.
 *
 * When the initial config enabled in-session apply and it has since been switched off, every
 * non-Init candidate is rejected (`apply_stopped`).
 */
internal class ConfigStore(
    initialConfig: Config,
    initialRevision: ConfigRevision? = initialConfig.configRevision,
    private val telemetry: ConfigApplyTelemetry = ConfigApplyTelemetry.None,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val localApplyFlag: () -> Boolean = ::localInSessionConfigApplyFlag,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigStore")

    private val mutex = Mutex()

    /**
     * SDK-init data of bidders not present in the initial config, captured the first time each
     * one is seen and handed to [ConfigFieldPolicy.pinCold]. Confined to the [mutex].
     */
    private val firstSeenInitData: MutableMap<AdNetwork, Bundle> = mutableMapOf()

    /**
     * The launch (Init) snapshot; [ConfigFieldPolicy.pinCold] preserves its cold-field values in
     * every later snapshot.
     */
    val initial: ConfigSnapshot = ConfigSnapshot(
        generation = 1,
        // A zero revision counts as no revision.
        revision = initialRevision?.takeIf { !it.isZero },
        fetchedAtMs = timeProvider.currentTime(),
        config = initialConfig,
        source = ApplySource.Init,
        fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime(),
    )

    private val _snapshots = MutableStateFlow(initial)
    /**
     * Written under the mutex but read through inSessionConfigApplyEnabled without it, for example
     * in reportAppliedThrough callers and telemetry gates.
     */
    @Volatile
    private var serverApplySwitch: Boolean = initial.config.inSessionConfigApplyEnabled == true
    /**
     * Holds Applied results from non-Init sources that have not been reported yet, in ascending
     * generation order, because they are appended under the mutex.
     */
    private val pendingApplied = ArrayDeque<PendingApplied>()

    /** Stream of applied snapshots, Init included. */
    val snapshots: StateFlow<ConfigSnapshot> = _snapshots.asStateFlow()

    /** The current snapshot. */
    val current: ConfigSnapshot get() = _snapshots.value

    // True once the initial config enabled in-session apply and it is no longer enabled.
    private val applyStopped: Boolean
        get() =
            initial.config.inSessionConfigApplyEnabled == true &&
                !inSessionConfigApplyEnabled

    /**
     * True when either the server switch or the local flag is on, so the local flag keeps apply
     * enabled even after a server candidate turns the switch off.
     */
    val inSessionConfigApplyEnabled: Boolean
        get() = serverApplySwitch || localApplyFlag()

    /**
     * Structurally validates [candidate], then offers it as the update for [revision] from
     * [source].
     */
    suspend fun applyCandidate(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        // Init is exempt from the structural checks because it is the launch config itself and
        // there is no live config to fall back to.
        val rejectCause = if (source == ApplySource.Init) null else structuralRejectCause(candidate)
        if (rejectCause != null) {
            logger.w("Config from ${source.wireName} rejected ($rejectCause); keeping the current config")
            // Rejection telemetry is sent only while in-session apply is enabled, the same gate
            // used for apply results.
            if (inSessionConfigApplyEnabled) {
                telemetry.onCandidateRejected(source, rejectCause)
            }
            return ApplyResult.Rejected(rejectCause)
        }
        return apply(candidate, revision, source, fetchedAtMs, fetchedAtElapsedRealtimeMs)
    }

    /**
     * The rules in the class doc decide Applied vs Rejected vs NoOp.
     */
    suspend fun apply(
        candidate: Config,
        revision: ConfigRevision?,
        source: ApplySource,
        fetchedAtMs: Long = timeProvider.currentTime(),
        fetchedAtElapsedRealtimeMs: Long = timeProvider.elapsedRealtime(),
    ): ApplyResult {
        val (result, snapshot) = mutex.withLock {
            val current = _snapshots.value
            // Once stopped, every non-Init candidate is rejected before ordering is checked, even
            // a newer one.
            if (source != ApplySource.Init && applyStopped) {
                ApplyResult.Rejected(REASON_APPLY_STOPPED) to current
            } else when (val order = order(current, revision, fetchedAtElapsedRealtimeMs)) {
                Order.Same -> ApplyResult.NoOp to current
                is Order.Older -> ApplyResult.Rejected(order.reason) to current
                Order.Newer -> {
                    // A candidate without the in-session apply flag inherits the current config's value.
                    val resolved = if (candidate.inSessionConfigApplyEnabled != null) {
                        candidate
                    } else {
                        candidate.copy(inSessionConfigApplyEnabled = current.config.inSessionConfigApplyEnabled)
                    }
                    for ((network, bidder) in resolved.bidders) {
                        // Only the first initData seen for a bidder absent at launch is kept, so
                        // later candidates cannot change what pinCold treats as that bidder's cold
                        // init data.
                        if (network !in initial.config.bidders && firstSeenInitData[network] == null) {
                            firstSeenInitData[network] = bidder.initData
                        }
                    }
                    // Generations grow by exactly one per applied candidate. NoOp and Rejected
                    // keep the current snapshot, so they never consume a generation.
                    val generation = current.generation + 1
                    val published = ConfigSnapshot(
                        generation = generation,
                        revision = revision?.takeUnless { it.isZero },
                        fetchedAtMs = fetchedAtMs,
                        config = ConfigFieldPolicy.pinCold(initial.config, resolved, firstSeenInitData),
                        source = source,
                        fetchedAtElapsedRealtimeMs = fetchedAtElapsedRealtimeMs,
                    )
                    // The diff is taken against the unpinned resolved config, so it reports
                    // server-side changes even to cold fields that the published snapshot keeps at
                    // their launch values.
                    val diffResult = ApplyResult.Applied(ConfigFieldPolicy.diff(current.config, resolved))
                    if (source != ApplySource.Init && inSessionConfigApplyEnabled) {
                        // The queue is guarded by its own monitor rather than the mutex because
                        // reportAppliedThrough and discardPendingApplied are non-suspending and
                        // may run on any thread.
                        synchronized(pendingApplied) {
                            pendingApplied.addLast(
                                PendingApplied(
                                    source = source,
                                    result = diffResult,
                                    snapshot = published,
                                )
                            )
                        }
                    }
                    // Only an explicit false from a non-Init candidate turns the server switch
                    // off; nothing here turns it back on. The check reads the raw candidate, so a
                    // missing flag inherited from the current config never flips it.
                    if (source != ApplySource.Init &&
                        candidate.inSessionConfigApplyEnabled == false
                    ) {
                        serverApplySwitch = false
                    }
                    // Publishing is the last step under the lock, after the queue entry is added.
                    // A reader that sees this generation can therefore already drain its
                    // telemetry.
                    _snapshots.value = published
                    diffResult to published
                }
            }
        }
        logger.i(
            "apply(source=${source.wireName}) -> ${result.wireName} " +
                "(generation=${snapshot.generation}, revision=${snapshot.revision})"
        )
        // Applied results from live sources are reported later through reportAppliedThrough.
        if (result is ApplyResult.Applied && source != ApplySource.Init) {
            return result
        }
        if (inSessionConfigApplyEnabled) {
            telemetry.onApplyResult(source, result, snapshot)
        }
        return result
    }

    fun reportAppliedThrough(generation: Int) {
        val ready = synchronized(pendingApplied) {
            buildList {
                // Drains in generation order and stops at the first entry newer than generation;
                // for example, with 3, 4 and 5 queued, reportAppliedThrough(4) reports 3 and 4 and
                // keeps 5. Telemetry is called outside the lock so a slow sink never blocks apply.
                while (pendingApplied.firstOrNull()?.snapshot?.generation?.let { it <= generation } == true) {
                    add(pendingApplied.removeFirst())
                }
            }
        }
        ready.forEach { telemetry.onApplyResult(it.source, it.result, it.snapshot) }
    }

    /**
     * Drops every queued Applied result without reporting it. Later reportAppliedThrough calls see
     * only entries queued afterwards.
     */
    fun discardPendingApplied() {
        synchronized(pendingApplied) {
            pendingApplied.clear()
        }
    }

    private fun structuralRejectCause(candidate: Config): String? = when {
        candidate.bidders.isEmpty() -> CAUSE_NO_BIDDERS
        candidate.auctionEndpointUrl.isBlank() -> CAUSE_NO_AUCTION_ENDPOINT
        candidate.adUnits.isEmpty() -> CAUSE_NO_AD_UNITS
        else -> null
    }

    /**
     * Revision ordering when both sides carry a non-zero revision, otherwise fetch-time order on
     * the monotonic [candidateFetchedAtElapsedRealtimeMs].
     */
    private fun order(current: ConfigSnapshot, revision: ConfigRevision?, candidateFetchedAtElapsedRealtimeMs: Long): Order {
        val candidateRevision = revision?.takeUnless { it.isZero }
        val currentRevision = current.revision?.takeUnless { it.isZero }
        if (currentRevision != null && candidateRevision != null) {
            // Revisions from different algorithms are ordered by version alone.
            if (currentRevision.algorithm != null && candidateRevision.algorithm != null &&
                candidateRevision.algorithm != currentRevision.algorithm
            ) {
                return when {
                    candidateRevision.version > currentRevision.version -> Order.Newer
                    candidateRevision.version < currentRevision.version -> Order.Older(REASON_OLDER_VERSION)
                    else -> Order.Same
                }
            }
            // Within one algorithm, isBehind decides whether the candidate is newer. A candidate
            // that fails it but has an equal or higher version is a NoOp, not a rejection.
            if (currentRevision.isBehind(candidateRevision)) return Order.Newer
            if (candidateRevision.version < currentRevision.version) {
                return Order.Older(REASON_OLDER_VERSION)
            }
            return Order.Same
        }
        // The comparison is strict, so an equal fetch time counts as older. The monotonic clock is
        // used so that wall-clock changes cannot reorder fetches.
        return if (candidateFetchedAtElapsedRealtimeMs > current.fetchedAtElapsedRealtimeMs) Order.Newer
        else Order.Older(REASON_OLDER_FETCH)
    }

    private sealed class Order {
        object Newer : Order()
        class Older(val reason: String) : Order()
        object Same : Order()
    }

    private class PendingApplied(
        val source: ApplySource,
        val result: ApplyResult.Applied,
        val snapshot: ConfigSnapshot,
    )

    companion object {
        const val CAUSE_NO_BIDDERS: String = "no_bidders"
        const val CAUSE_NO_AUCTION_ENDPOINT: String = "no_auction_endpoint"
        const val CAUSE_NO_AD_UNITS: String = "no_ad_units"
        /** Rejection reason for equal-or-older fetches. */
        const val REASON_OLDER_FETCH: String = "older_fetch"
        /** Rejection reason for older revisions. */
        const val REASON_OLDER_VERSION: String = "older_version"
        /** Rejection reason after in-session apply was stopped. */
        const val REASON_APPLY_STOPPED: String = "apply_stopped"
    }
}

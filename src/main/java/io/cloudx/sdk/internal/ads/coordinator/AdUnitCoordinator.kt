package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.reportBidExpiry
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-ad-unit coordinator for the concurrent-load cap, the uncommitted fill slot and
 * impression-triggered preloads.
 */
internal class AdUnitCoordinator(
    val adUnitId: String,
    private val metricsTelemetryTracker: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    private val eventTelemetryTracker: () -> EventTelemetryTracker? = {
        CXSdk.instanceOrNull?.sdkContext?.eventTelemetryTracker
    },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdUnitCoordinator"),
    cacheEnabledProvider: () -> Boolean = { false },
) {

    private val logger = CXLogger.forAdUnit("AdUnitCoordinator", adUnitId)

    /** Cache flag provider; read fresh on every deposit. */
    private val cacheEnabledProviderHolder = AtomicReference<() -> Boolean>(cacheEnabledProvider)

    // ---- Concurrent-load cap registry ----

    private val activeTokens: MutableSet<LoadToken> = Collections.newSetFromMap(ConcurrentHashMap<LoadToken, Boolean>())

    private val capLock = Any()

    private val fillEntry = AtomicReference<FillEntry?>(null)

    private val fillExpiryJob = AtomicReference<Job?>(null)

    private val destroyedAuctionIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Preload / refill runtime. */
    @Volatile
    private var preloadLoader: PreloadLoader? = null

    /** True while an impression-triggered preload load is in flight. */
    private val preloadInFlight = AtomicBoolean(false)

    /** The in-flight preload load Job. */
    private val preloadJob = AtomicReference<Job?>(null)

    /** Capped exponential backoff on preload failure. */
    private val backoffUntilMs = AtomicLong(0L)

    private val backoffStep = AtomicInteger(0)

    /** Per-coordinator preload counters, used for telemetry and the commit-rate guardrail. */
    private val preloadsCreated = AtomicInteger(0)

    private val preloadsCommitted = AtomicInteger(0)

    private val preloadsExpiredUnused = AtomicInteger(0)

    /** Set once the commit-rate guardrail has disabled preloading. */
    private val autoDisabled = AtomicBoolean(false)

    /**
     * Claims a publisher-facing load slot, or returns null when the cap is reached.
     * A blank id or a non-positive cap falls back to an unbounded claim.
     */
    fun tryBeginPublisherLoad(maxConcurrentLoads: Int): LoadToken? {
        // An unbounded claim still adds its token to activeTokens, so it counts against the cap of
        // later bounded claims.
        if (adUnitId.isBlank() || maxConcurrentLoads <= 0) return beginPublisherLoad()
        // The size check and the add happen under one lock so two callers cannot both take the
        // last slot.
        synchronized(capLock) {
            if (activeTokens.size >= maxConcurrentLoads) return null
            return LoadToken(this).also { activeTokens.add(it) }
        }
    }

    /** Unbounded variant of [tryBeginPublisherLoad]. */
    fun beginPublisherLoad(): LoadToken = LoadToken(this).also { activeTokens.add(it) }

    /**
     * Token for one publisher-facing load on this adUnitId's coordinator.
     */
    class LoadToken internal constructor(private val owner: AdUnitCoordinator) {
        private val finished = AtomicBoolean(false)

        /** Complete this load (success OR failure); decrements the in-flight count. Idempotent. */
        fun finish() {
            // The compareAndSet makes finish() safe to call from both success and failure paths;
            // only the first call removes the token.
            if (finished.compareAndSet(false, true)) owner.remove(this)
        }
    }

    internal fun remove(token: LoadToken) {
        synchronized(capLock) { activeTokens.remove(token) }
    }

    /** Current in-flight publisher-facing loads for this id. */
    val activeLoadCount: Int get() = activeTokens.size

    /**
     * Impression-boundary preload trigger.
     */
    fun onImpression(networkName: String, config: PreloadConfig) {
        if (!config.globalEnabled || !config.adUnitEnabled || !config.cacheEnabled) return
        if (config.hasPublisherTargeting()) return
        if (autoDisabled.get()) return
        if (networkName == ADAPTER_GOOGLE_WATERFALL) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadSkipped(reason = REASON_ADAPTER_POOL_EXCLUSION))
            return
        }
        // No preload starts while a fill is parked, since its deposit would displace that fill.
        if (hasUncommittedFill) return
        // The compareAndSet claims the single preload slot; every early return after this point
        // must release it, as the backoff check and startPreload do.
        if (!preloadInFlight.compareAndSet(false, true)) return
        if (timeProvider.elapsedRealtime() < backoffUntilMs.get()) {
            preloadInFlight.set(false)
            return
        }
        startPreload(config)
    }

    val isPreloadInFlight: Boolean get() = preloadInFlight.get()

    val preloadCreatedCount: Int get() = preloadsCreated.get()

    val preloadCommittedCount: Int get() = preloadsCommitted.get()

    val preloadExpiredUnusedCount: Int get() = preloadsExpiredUnused.get()

    val isPreloadAutoDisabled: Boolean get() = autoDisabled.get()

    /**
     * Whether a fill is parked in this coordinator's uncommitted slot.
     */
    val hasUncommittedFill: Boolean get() = fillEntry.get() != null

    /**
     * The coordinator's own detached coroutine scope.
     */
    val detachedLoadScope: CoroutineScope get() = scope

    /**
     * Parks an uncommitted fill, displacing any previous one, and schedules its expiry.
     * Returns false when caching is off or the wrapper can't be held.
     */
    fun depositUncommitted(entry: FillEntry): Boolean {
        // The provider is read at each deposit, so a change through setCacheEnabledProvider
        // applies to the next deposit.
        if (!cacheEnabledProviderHolder.get().invoke()) return false
        val wrapper = entry.wrapper
        if (wrapper.isDestroyed) return false
        // A preserved fill may be parked only if its wrapper can be moved to another host.
        if (entry.source == "preserved" && !wrapper.isTransferable) return false
        entry.heldSince = AppBackgroundLatch.mark()
        // Swap first, then destroy the displaced entry, so two racing deposits never both see an
        // empty slot and never destroy the same entry twice.
        val displaced = fillEntry.getAndSet(entry)
        // The old expiry Job is cancelled before the new one is scheduled; otherwise it could
        // later compareAndSet against a stale entry (harmless) while still holding the
        // fillExpiryJob slot.
        fillExpiryJob.getAndSet(null)?.cancel()
        if (displaced != null) {
            logger.i("Displacing uncommitted fill (auction=${displaced.auctionId}) for new (auction=${entry.auctionId})")
            destroyFill(displaced, REASON_DISPLACED)
        }
        // Rendering stays suspended while the fill is parked and is resumed on adoption.
        runCatching { entry.wrapper.suspendRendering() }
        scheduleExpiry(entry)
        val inFlight = entry is FillEntry.InFlight
        metricsTelemetryTracker.track(
            TelemetryMetric.FillDeposited(
                auctionContext = entry.auctionContext,
                network = entry.auctionPayload,
                attempt = entry.mediatorAttemptPayload,
                bid = entry.bidPayload,
                inFlight = inFlight,
            )
        )
        logger.i("Deposited uncommitted fill (auction=${entry.auctionId}, inFlight=$inFlight)")
        return true
    }

    /**
     * Atomically takes the parked entry if it matches [adType] and cancels its expiry job.
     */
    fun adoptUncommitted(adType: AdType): FillEntry? {
        val entry = takeFillOfType(adType) ?: return null
        fillExpiryJob.getAndSet(null)?.cancel()
        // Adoption clears the id so a later fill reusing this auction id can still be destroyed.
        destroyedAuctionIds.remove(entry.auctionId)
        runCatching { entry.wrapper.resumeRendering() }
        // Adopting any fill clears backoff so the next impression may preload again.
        resetPreloadBackoff()
        if (entry.source == "preload") {
            preloadsCommitted.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadCommitted)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillAdopted(
                auctionContext = entry.auctionContext,
                network = entry.auctionPayload,
                attempt = entry.mediatorAttemptPayload,
                bid = entry.bidPayload,
            )
        )
        logger.i("Adopted uncommitted fill (auction=${entry.auctionId}, source=${entry.source})")
        return entry
    }

    /**
     * Takes the parked entry only if it is of [adType]; an entry of another type stays parked.
     */
    private fun takeFillOfType(adType: AdType): FillEntry? {
        while (true) {
            val current = fillEntry.get() ?: return null
            // A fill of another ad type is never destroyed here; it stays parked until its own
            // type adopts it, its TTL runs out or it is flushed.
            if (current.adType != adType) {
                logger.i("Parked fill is ${current.adType.name}, not ${adType.name}; leaving it parked (auction=${current.auctionId})")
                return null
            }
            // Retries when the slot changed between the read and the swap, so the returned entry
            // is always the one that was removed.
            if (fillEntry.compareAndSet(current, null)) return current
        }
    }

    /**
     * Flushes the uncommitted entry and cancels the preload Job.
     */
    fun flushUncommitted(reason: String) {
        // Cancelling the preload first stops a running load from depositing into the slot just
        // flushed.
        cancelPreload()
        val prev = fillEntry.getAndSet(null) ?: return
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyFill(prev, reason)
    }

    /**
     * Flushes the parked fill only when it belongs to [activity].
     */
    fun flushUncommittedIfOriginatingActivity(activity: Activity) {
        val entry = fillEntry.get() ?: return
        val wrapperActivity = resolveActivity(entry.wrapper.viewContext)
        // The stored activity is compared alongside the one resolved from the wrapper's view
        // context, because either may be the host being destroyed.
        if (entry.originatingActivity === activity || wrapperActivity === activity) {
            flushUncommitted(REASON_ACTIVITY)
        }
    }

    private fun resolveActivity(context: Context?): Activity? {
        var c = context
        while (c != null) {
            if (c is Activity) return c
            // Unwraps ContextWrapper layers until an Activity is found; a non-wrapper context ends
            // the search with null.
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    private fun destroyFill(entry: FillEntry, reason: String) {
        // Destroy is idempotent per auction id, so the expiry Job, a flush and a displacement
        // racing over one entry destroy and report it only once.
        if (!destroyedAuctionIds.add(entry.auctionId)) {
            logger.d("Skipping already-destroyed fill (auction=${entry.auctionId})")
            return
        }
        cancelPendingLoad(entry)
        if (entry.source == "preload") {
            preloadsExpiredUnused.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadExpiredUnused)
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillExpiredUncommitted(
                auctionContext = entry.auctionContext,
                network = entry.auctionPayload,
                attempt = entry.mediatorAttemptPayload,
                bid = entry.bidPayload,
                reason = reason,
            )
        )
        // Bid expiry is reported only when the timer ran out, not for displacement, activity or
        // flush reasons.
        if (entry.bidDeadlineBinding && (reason == REASON_TTL || reason == REASON_PRELOAD_EXPIRED)) {
            runCatching {
                eventTelemetryTracker()?.let { tracker ->
                    reportBidExpiry(
                        eventTelemetryTracker = tracker,
                        trackMetric = metricsTelemetryTracker::track,
                        auction = entry.auctionContext,
                        auctionPayload = entry.auctionPayload,
                        bidPayload = entry.bidPayload,
                        source = TelemetryMetric.AdExpired.Source.TimerElapsed,
                        heldSince = entry.heldSince,
                        mediatorAttemptPayload = entry.mediatorAttemptPayload,
                    )
                }
            }
        }
        // Each wrapper and telemetry call is wrapped on its own so one throwing step does not skip
        // destroy() or the dedup clear.
        runCatching { entry.wrapper.trackDestroyed(reason) }
        runCatching { entry.wrapper.destroy() }
        runCatching { eventTelemetryTracker()?.clearAuctionDedup(entry.auctionId) }
        logger.i("Destroyed uncommitted fill (auction=${entry.auctionId}, source=${entry.source}, reason=$reason)")
    }

    private fun scheduleExpiry(entry: FillEntry) {
        val job = scope.launch {
            // The TTL counts from creation, not deposit: with ttlMs 30000 and a fill created 12000
            // ms before deposit, the delay is 18000 ms; an already-stale fill expires at once.
            val elapsed = timeProvider.elapsedRealtime() - entry.createdAt
            delay((entry.ttlMs - elapsed).coerceAtLeast(0))
            // Only the entry this Job was scheduled for is removed; if it was adopted, flushed or
            // displaced meanwhile, the compareAndSet fails and nothing is destroyed.
            if (fillEntry.compareAndSet(entry, null)) {
                fillExpiryJob.getAndSet(null)?.cancel()
                val reason = if (entry.source == "preload") REASON_PRELOAD_EXPIRED else REASON_TTL
                destroyFill(entry, reason)
            }
        }
        fillExpiryJob.set(job)
    }

    private fun cancelPendingLoad(entry: FillEntry) {
        if (entry is FillEntry.InFlight) {
            runCatching {
                entry.pendingLoad.cancel()
            }
        }
    }

    // ---- Preload / refill runtime ----

    fun setPreloadLoader(loader: PreloadLoader) {
        preloadLoader = loader
    }

    /**
     * Launches the impression-boundary preload load on the coordinator scope.
     */
    private fun startPreload(config: PreloadConfig) {
        val loader = preloadLoader ?: run {
            preloadInFlight.set(false)
            return
        }
        preloadsCreated.incrementAndGet()
        metricsTelemetryTracker.track(TelemetryMetric.PreloadStarted)
        // Started lazily so preloadJob holds this Job before the body runs; otherwise a load that
        // finishes at once would reach the finally block, fail the compareAndSet and leave
        // preloadInFlight stuck true.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            var cancelled = false
            try {
                when (val outcome = loader.load()) {
                    is PreloadOutcome.Loaded -> {
                        // A loaded preload the slot refuses is destroyed here, so it is not left
                        // live, and counts as a failure toward backoff.
                        if (coordinatorDepositPreload(outcome.entry, config)) {
                            resetPreloadBackoff()
                        } else {
                            destroyOrphanPreloadWrapper(outcome.entry)
                            recordPreloadFailure()
                        }
                    }
                    is PreloadOutcome.Failed -> {
                        recordPreloadFailure()
                    }
                }
            } catch (ce: CancellationException) {
                cancelled = true
                throw ce
            } catch (e: Exception) {
                logger.e("Preload load threw", e)
                recordPreloadFailure()
            } finally {
                // Clears the in-flight flag only while this Job is still the registered preload; a
                // Job already cancelled and replaced by a newer one must not release the newer
                // one's flag.
                if (preloadJob.compareAndSet(coroutineContext[Job], null)) {
                    preloadInFlight.set(false)
                }
                if (!cancelled) {
                    evaluateGuardrail(config)
                }
            }
        }
        preloadJob.set(job)
        job.start()
    }

    /**
     * Deposits a preloaded fill; called from the preload Job.
     */
    private fun coordinatorDepositPreload(entry: FillEntry.Loaded, config: PreloadConfig): Boolean {
        if (!depositUncommitted(entry)) return false
        logger.i("Preloaded fill deposited (auction=${entry.auctionId})")
        return true
    }

    /**
     * Destroys a preloaded wrapper whose deposit was rejected, so it isn't left live.
     */
    private fun destroyOrphanPreloadWrapper(entry: FillEntry.Loaded) {
        runCatching { entry.wrapper.trackDestroyed(REASON_PRELOAD_DEPOSIT_FAILED) }
        runCatching { entry.wrapper.destroy() }
        runCatching { eventTelemetryTracker()?.clearAuctionDedup(entry.auctionId) }
        logger.w("Preload fill rejected by inventory; destroyed orphan (auction=${entry.auctionId})")
    }

    private fun recordPreloadFailure() {
        // The step keeps rising past the cap; only a success, an adoption or a publisher load
        // success resets it.
        val step = backoffStep.getAndIncrement()
        // Delay is 5000 * 2^step ms, capped at 300000: steps 0..5 give 5, 10, 20, 40, 80, 160 s,
        // and from step 6 on always 300 s.
        val backoff = (PRELOAD_BACKOFF_BASE_MS * PRELOAD_BACKOFF_FACTOR.pow(step.toDouble())).toLong()
            .coerceAtMost(PRELOAD_BACKOFF_CAP_MS)
        backoffUntilMs.set(timeProvider.elapsedRealtime() + backoff)
        logger.i("Preload failed; backing off for ${backoff}ms (step=$step)")
    }

    private fun resetPreloadBackoff() {
        backoffStep.set(0)
        backoffUntilMs.set(0)
    }

    fun onPublisherLoadSuccess() {
        resetPreloadBackoff()
    }

    /**
     * Commit-rate guardrail: disables preloading for this id when the commit rate falls
     * below the floor. Runs after every preload load that wasn't cancelled.
     */
    private fun evaluateGuardrail(config: PreloadConfig) {
        val floorPct = config.commitRateFloorPct
        if (floorPct <= 0) return // disabled
        val created = preloadsCreated.get()
        // Below 5 created preloads the rate is not judged, so a few early misses cannot disable
        // preloading.
        if (created < GUARDRAIL_CREATED_FLOOR) return // minimum-N denominator
        if (autoDisabled.get()) return
        val commitRate = if (created > 0) preloadsCommitted.get().toDouble() / created else 0.0
        // With floor 20 and 10 created, fewer than 2 committed disables preloading; once set,
        // autoDisabled is never cleared here.
        if (commitRate < floorPct / 100.0) {
            if (autoDisabled.compareAndSet(false, true)) {
                metricsTelemetryTracker.track(TelemetryMetric.PreloadDisabled(commitRate))
                logger.w("Preload auto-disabled for $adUnitId (commitRate=$commitRate, floor=$floorPct%)")
            }
        }
    }

    /**
     * Takes back one preload commit for this entry, at most once.
     */
    fun debitPreloadCommit(entry: FillEntry) {
        if (entry.source != "preload") return
        // The debit is claimed on the entry itself, so repeated calls for one entry take back at
        // most one commit.
        if (!entry.claimCommitDebit()) return
        preloadsCommitted.decrementAndGet()
    }

    private fun cancelPreload() {
        preloadJob.getAndSet(null)?.cancel()
        preloadInFlight.set(false)
    }

    /** Replaces the cache flag provider. */
    fun setCacheEnabledProvider(provider: () -> Boolean) {
        cacheEnabledProviderHolder.set(provider)
    }

    companion object {

        /** Destroy reason: the fill expired while parked. */
        const val REASON_TTL = "ttl"

        /** Destroy reason: a newer fill displaced the parked one. */
        const val REASON_DISPLACED = "displaced"

        /** Destroy reason: the originating activity was destroyed. */
        const val REASON_ACTIVITY = "activity_destroyed"

        /**
         * Destroy reason: a preloaded fill expired while parked.
         */
        const val REASON_PRELOAD_EXPIRED = "preload_expired"

        /**
         * Destroy reason: a preload wrapper whose deposit was rejected.
         */
        const val REASON_PRELOAD_DEPOSIT_FAILED = "preload_deposit_failed"

        /**
         * Backgrounded-fill destroy reasons.
         */
        const val REASON_MEMORY = "memory"
        const val REASON_PRIVACY = "privacy_change"

        /**
         * Flush reason on deinitialize.
         */
        const val REASON_DEINIT = "deinitialize"

        /** Skip reason for an adapter excluded from preloading. */
        const val REASON_ADAPTER_POOL_EXCLUSION = "adapter_pool_exclusion"

        /** Adapter excluded from preloading. */
        const val ADAPTER_GOOGLE_WATERFALL = "googleWaterfall"

        const val PRELOAD_BACKOFF_BASE_MS = 5_000L
        const val PRELOAD_BACKOFF_FACTOR = 2.0
        const val PRELOAD_BACKOFF_CAP_MS = 300_000L

        /** Minimum preloads created before the guardrail applies. */
        const val GUARDRAIL_CREATED_FLOOR = 5
    }
}

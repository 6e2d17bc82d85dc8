package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.connector.InternalAdRevenueObserver
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.MediatorAdFingerprint
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.json.JSONObject

internal class IlrdTracker(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    auctionResults: SharedFlow<AuctionResult>,
    private val publisherReportedIlrd: PublisherReportedIlrd,
    private val impressionRegistry: OrchestratorImpressionRegistry? = null,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val orchestratorCorrelationGraceMs: Long = 250L,
) {

    // Cached Post Bid fill that a later revenue event of the same ad type can be attributed to.
    data class PostBidFill(
        val auctionId: String,
        val cloudXAdUnitId: String,
        val auctionPayload: String,
        val storedAtMs: Long,
        val configPayload: String?,
    )

    private val logger: CloudXLogger = CXLogger.forComponent(TAG)

    // Client holds No Fill auction outcomes as caches and sends them
    // along Impression ILRD event log.
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    // Post Bid fill cache, one per AdType. Invalidated by a CloudX impression of the same ad unit,
    // cleared on stop(), and expired after POST_BID_TTL_MS.
    private val postBidFills = ConcurrentHashMap<AdType, PostBidFill>()

    private val lifecycleLock = Any()
    // Send jobs still running, so handOff can wait for them to finish.
    private val sendJobs: MutableSet<Job> = Collections.newSetFromMap(ConcurrentHashMap())

    // Guarded by lifecycleLock: once handedOff is set, the ILRD collection job is not kept and is cancelled.
    private var collectionJob: Job? = null
    private var handedOff = false
    // Completed at handOff to end any pending correlation waits.
    private val correlationWaitEnded = CompletableDeferred<Unit>()

    // CloudX impression listener to detect own‑ad revenue display and clear fill cache for that ad type
    private val cloudXImpressionListener = object : InternalAdRevenueObserver {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) = onCloudXImpression(cloudXAd)
    }

    init {
        scope.launch {
            // Start collecting before subscribing, unless handOff already happened.
            val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                ilrdService.events.collect { event -> sendEvent(event) }
            }
            // handOff may run between the launch above and this check; when it has, the new job is
            // cancelled here, because handOff only cancels a job it can see in collectionJob.
            val subscribed = synchronized(lifecycleLock) {
                if (handedOff) {
                    false
                } else {
                    collectionJob = job
                    true
                }
            }
            if (!subscribed) {
                job.cancel()
                return@launch
            }
            when (val result = ilrdService.subscribe()) {
                is CXResult.Success -> {}

                is CXResult.Failure -> {
                    job.cancel()
                    logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
                }
            }
        }
    }

    // Tied to `scope`, so cancelling it tears down auction collection as well.
    private val auctionResultsJob = auctionResults
        .onEach(::onAuctionResult)
        .launchIn(scope)

    init {
        AdRevenueDispatcher.register(cloudXImpressionListener)
    }

    // Cache No Fill attempt and Post Bid attempt for ILRD revenue correlation
    private fun onAuctionResult(result: AuctionResult) {
        // Skip orchestrator-routed auction results (orchestrationId is non-null);
        // their impressions are correlated via OrchestratorImpressionRegistry.
        if (result.orchestrationId != null) return
        // A No Fill result replaces any earlier one of the same ad type, so only the latest is
        // kept.
        if (!result.filled) {
            logger.d("Caching no-fill auction: $result")
            noFillAuctions[result.adType] = result
            return
        }
        // A fill for this ad type makes the earlier No Fill outcome stale, so it is no longer
        // attached to revenue.
        noFillAuctions.remove(result.adType)
        // Postbid: cache fill for popPostBidFill matching when the revenue event arrives.
        if (result.postBid && result.auctionPayload.isNotBlank()) {
            cachePostBidFill(result)
        }
    }

    private fun cachePostBidFill(result: AuctionResult) {
        postBidFills[result.adType] = PostBidFill(
            auctionId = result.auctionId,
            cloudXAdUnitId = result.adUnitId,
            auctionPayload = result.auctionPayload,
            storedAtMs = timeProvider.currentTime(),
            configPayload = result.configPayload,
        )
        logger.d("Post Bid: cached fill (adType=${result.adType}, adUnitId=${result.adUnitId})")
    }

    // Invalidate the cached fill when a CloudX impression of the same ad unit is shown.
    internal fun onCloudXImpression(cloudXAd: CloudXAd) {
        val adType = toAdTypeOrNull(cloudXAd.adFormat) ?: return
        val cached = postBidFills[adType] ?: return
        if (cached.cloudXAdUnitId == cloudXAd.adUnitId) {
            // Conditional remove: if a new fill for this ad type replaced the cached one after it
            // was read, the new fill stays.
            if (postBidFills.remove(adType, cached)) {
                logger.d("Post Bid: invalidated by CloudX impression (adUnitId=${cloudXAd.adUnitId})")
            }
        }
    }

    fun stop() {
        ilrdService.unsubscribe()
        // Children only, so `scope` itself stays usable.
        scope.coroutineContext.cancelChildren()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        postBidFills.clear()
    }

    suspend fun handOff(): IlrdCarryState {
        val job = synchronized(lifecycleLock) {
            // Set under the lock so init either sees handedOff and cancels its own job, or has
            // already published collectionJob for cancellation here.
            handedOff = true
            collectionJob
        }
        // Join, not just cancel: collection must have stopped before unsubscribing.
        job?.cancelAndJoin()
        // Stopped so that no auction result can refill the caches after they are drained below.
        auctionResultsJob.cancelAndJoin()
        ilrdService.unsubscribe()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        // Unblock sends waiting for a correlation registration.
        correlationWaitEnded.complete(Unit)
        // Give in-flight sends a bounded time to finish; cancel whatever is left.
        if (withTimeoutOrNull(HANDOFF_DRAIN_TIMEOUT_MS) { sendJobs.toList().joinAll() } == null) {
            logger.w("ILRD handoff: queued sends did not drain in ${HANDOFF_DRAIN_TIMEOUT_MS}ms")
            sendJobs.toList().forEach { it.cancel() }
        }
        // The caches are emptied as they are copied, so this tracker keeps no entries after
        // handing them over.
        return IlrdCarryState(noFillAuctions.drainCopy(), postBidFills.drainCopy())
    }

    fun adopt(state: IlrdCarryState) {
        // putIfAbsent keeps entries this tracker already holds; carried state only fills ad types
        // that are missing.
        state.noFillAuctions.forEach { (k, v) -> noFillAuctions.putIfAbsent(k, v) }
        state.postBidFills.forEach { (k, v) -> postBidFills.putIfAbsent(k, v) }
    }

    private fun <V> ConcurrentHashMap<AdType, V>.drainCopy(): ConcurrentHashMap<AdType, V> {
        val copy = ConcurrentHashMap<AdType, V>()
        // The keys are copied first, and each value is taken through remove(), so an entry is
        // moved only once even while other writes happen.
        keys.toList().forEach { key -> remove(key)?.let { copy[key] = it } }
        return copy
    }

    // Publisher-reported revenue path. Data with a blank platform name is dropped.
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        // Dropped before reaching publisherReportedIlrd; false tells the caller nothing was
        // reported.
        if (data.platform.name.isBlank()) {
            logger.w("reportRevenueData: blank platform, dropping")
            return false
        }
        return publisherReportedIlrd.report(data)
    }

    private fun sendEvent(providerEvent: IlrdProviderEvent): Job = launchSend {
        // Snapshot the fallback caches before waiting, so only the entries seen here can be popped later.
        val postBidSnapshot = providerEvent.adFormat?.let(postBidFills::get)
        val auctionResultSnapshot = providerEvent.adFormat?.let(noFillAuctions::get)
        // Orchestrator path: a registered impression attributes the event to its attempt.
        awaitCorrelationRegistration(providerEvent)
        // Publisher-reported events skip the registry and go straight to the Post Bid and No Fill
        // fallback.
        val registeredAttempt = if (!providerEvent.isPublisherReported) {
            impressionRegistry?.pop(
                platform = providerEvent.platform,
                mediatorAdUnitId = providerEvent.adUnitId,
                fingerprint = MediatorAdFingerprint(
                    creativeId = providerEvent.creativeId,
                    networkPlacement = if (providerEvent.platform.trim().equals("LevelPlay", ignoreCase = true)) {
                        providerEvent.thirdPartyAdPlacementId
                    } else {
                        providerEvent.networkPlacement
                    },
                ),
            )
        } else null
        if (registeredAttempt != null) {
            logger.d("adRevenue event: $providerEvent (orchestrator attempt=${registeredAttempt.auctionId})")
            eventTelemetryTracker.trackAdRevenue(
                adRevenue = providerEvent.toAdRevenueJson(),
                orchestratorAttempt = registeredAttempt,
            )
            // An orchestrator-attributed event is sent without auction or config payloads, and the
            // fallback caches stay untouched.
            return@launchSend
        }
        val matchedPostBidFill = popPostBidFill(providerEvent, postBidSnapshot)
        // The No Fill cache is consulted only when no Post Bid fill matched, so a single revenue
        // event consumes at most one cached entry.
        val matchedAuctionResult = if (matchedPostBidFill == null) popAuctionResult(providerEvent.adFormat, auctionResultSnapshot) else null
        // Post Bid match takes precedence; else fall back to the No Fill auction.
        logger.d("adRevenue event: $providerEvent (auction=${matchedPostBidFill?.auctionId ?: matchedAuctionResult?.auctionId})")
        eventTelemetryTracker.trackAdRevenue(
            adRevenue = providerEvent.toAdRevenueJson(),
            auctionPayload = matchedPostBidFill?.auctionPayload ?: matchedAuctionResult?.auctionPayload,
            configPayload = matchedPostBidFill?.configPayload ?: matchedAuctionResult?.configPayload,
        )
    }

    // For AppLovin provider events with an impression registry, wait (bounded by
    // orchestratorCorrelationGraceMs, or until handOff) before popping the registry.
    private suspend fun awaitCorrelationRegistration(event: IlrdProviderEvent) {
        if (event.isPublisherReported) return
        if (impressionRegistry == null) return
        if (!event.platform.trim().equals("AppLovin", ignoreCase = true)) return
        // The wait is capped at orchestratorCorrelationGraceMs (250 ms by default), and completing
        // correlationWaitEnded at handOff ends it early; a timeout is not an error, and the
        // registry is simply popped afterwards.
        withTimeoutOrNull(orchestratorCorrelationGraceMs) { correlationWaitEnded.await() }
    }

    // Tracks each send job in sendJobs until it completes.
    private fun launchSend(block: suspend CoroutineScope.() -> Unit): Job {
        val job = scope.launch(block = block)
        sendJobs.add(job)
        // Removing itself on completion keeps sendJobs to the sends that are still running, which
        // is what handOff waits on.
        job.invokeOnCompletion { sendJobs.remove(job) }
        return job
    }

    // Removes and returns the snapshotted Post Bid fill if it is still cached for the event's ad type
    // and not older than POST_BID_TTL_MS; expired fills are dropped.
    private fun popPostBidFill(event: IlrdProviderEvent, candidate: PostBidFill?): PostBidFill? {
        val adFormat = event.adFormat ?: return null
        if (candidate == null) return null
        val ageMs = timeProvider.currentTime() - candidate.storedAtMs
        // With the 5-minute TTL, a fill stored at t=0 is still matched at 300 000 ms and is
        // dropped at 300 001 ms.
        if (ageMs > POST_BID_TTL_MS) {
            // remove(key, value) removes the entry only if it is still this candidate, so a newer
            // fill cached meanwhile is kept.
            postBidFills.remove(adFormat, candidate)
            logger.d("Post Bid: no match (expired)")
            return null
        }
        // A false result means another event or a CloudX impression has already removed or
        // replaced this fill, so it is not attached twice.
        val removed = postBidFills.remove(adFormat, candidate)
        if (!removed) {
            logger.d("Post Bid: no match (replaced concurrently)")
            return null
        }
        logger.d("Post Bid: matched impression (auction attached, revenue=${event.revenue})")
        return candidate
    }

    // Client holds 1 No Fill auction per ad type. Removes and returns the candidate only when
    // it is still cached under the event's ad format; otherwise returns null.
    private fun popAuctionResult(adFormat: AdType?, candidate: AuctionResult?): AuctionResult? {
        val matched = if (adFormat != null && candidate != null) {
            noFillAuctions.remove(adFormat, candidate)
        } else {
            false
        }
        return if (matched) candidate else null
    }

    private fun IlrdProviderEvent.toAdRevenueJson(): JSONObject {
        return JSONObject().apply {
            put("platform", platform)
            // Null fields are left out of the JSON rather than written as null values.
            revenue?.let { put("revenue", it) }
            currencyCode?.let { put("currencyCode", it) }
            precision?.let { put("precision", it) }
            countryCode?.let { put("countryCode", it) }
            networkName?.let { put("networkName", it) }
            adUnitId?.let { put("adUnitId", it) }
            thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
            rawAdFormat?.let { put("adFormat", it) }
            creativeId?.let { put("creativeId", it) }
            networkPlacement?.let { put("networkPlacement", it) }
            userSegment?.let { put("userSegment", it) }
            // Network-reported ad identifier, sent as `networkAdId`.
            id?.let { put("networkAdId", it) }
        }
    }

    companion object {
        private const val TAG = "IlrdTracker"
        private const val POST_BID_TTL_MS = 5 * 60 * 1000L // 5 minutes
        // Upper bound for draining queued sends at handOff.
        private const val HANDOFF_DRAIN_TIMEOUT_MS = 1_000L
    }
}

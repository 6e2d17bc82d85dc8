package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAttemptIdentity
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks and sends SDK telemetry events to the backend.
 *
 * Each event is enveloped before it is sent or persisted:
 *   `{ "header": TelemetryHeader, "sdk": {…}, "configTelemetryPayload": …, "<event fields…>": … }`
 *
 * A fresh header is minted per event, stamped with the [TrustedClock] time captured on the
 * posting thread. Events whose retryable send fails are persisted and resent by
 * [retryPendingEvents].
 */
internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    configPayload: String,
    endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {

    /** Tracker-level config telemetry token, used when an event carries no per-auction one. */
    @Volatile
    private var configPayload: String = configPayload

    /**
     * These fields are volatile so updates made from one thread are seen by posting threads
     * without locking.
     */
    @Volatile
    private var endpoints: EventTelemetryEndpoints = endpoints

    @Volatile
    private var oncePerAuctionEvents: Set<String> = oncePerAuctionEvents

    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    /** Once-per-auction dedup set (auctionId + eventType → sent). */
    private val sentAuctionEvents = mutableSetOf<AuctionEventKey>()

    /**
     * Data class equality lets the set match on the auctionId and eventType pair.
     */
    private data class AuctionEventKey(val auctionId: String, val eventType: String)

    /**
     * Updates the config payload.
     */
    fun updatePayload(configPayload: String) {
        // Affects only events posted after this call. Events already launched captured the
        // previous value.
        this.configPayload = configPayload
    }

    /**
     * Applies events-behaviour settings from [config].
     */
    fun updateEventsConfig(config: TelemetryEventsConfig) {
        // This is read on every `postAuctionEvent` call. Keys already recorded for event types now
        // removed from the set stay in the dedup set until cleared.
        oncePerAuctionEvents = config.oncePerAuctionEvents
        // The delay is converted from seconds to milliseconds and truncated. For example, 1.5 s
        // becomes 1500 ms and 0.0004 s becomes 0.
        api.updateRetry(config.maxRetries, (config.retryBaseDelaySeconds * 1_000).toLong())
        pendingEventStore.updateMaxFileSizeBytes(config.maxPendingStoreSizeBytes)
    }

    /**
     * Replaces the per-event-type endpoint bundle.
     */
    fun updateEndpoints(endpoints: EventTelemetryEndpoints) {
        // Endpoints are read when each event is posted, so in-flight events keep the URL they
        // started with.
        this.endpoints = endpoints
    }

    /**
     * Clears once-per-auction dedup entries for this auction.
     */
    fun clearAuctionDedup(auctionId: String) {
        // Every dedup key for the auction is removed, whatever its event type. Events flagged
        // once-per-auction can then be sent again for this auctionId.
        synchronized(sentAuctionEvents) {
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
        }
    }

    /**
     * Sends all pending events from the store.
     */
    fun retryPendingEvents() {
        scope.launch {
            // The store is emptied before sending. Events that fail again are appended back by
            // `sendAndPersistOnFailure`, not kept in place.
            val events = pendingEventStore.readAllAndClear()
            if (events.isEmpty()) return@launch

            logger.d("Retrying ${events.size} pending telemetry events")

            // Group by endpointUrl so each endpoint gets one batch
            val grouped = events.groupBy { it.endpointUrl }

            grouped.forEach { (endpointUrl, group) ->
                // Parse pending JSON strings back to JSONObject
                val jsonPayloads = group.mapNotNull {
                    // An entry whose stored text no longer parses is left out of the POST body but
                    // is still part of `group`.
                    runCatching { JSONObject(it.event) }.getOrNull()
                }

                // Attempt to send; persist the whole group again on failure
                sendAndPersistOnFailure(endpointUrl, jsonPayloads, group)
            }
        }
    }

    /**
     * Logs SDK initialization.
     */
    fun trackInit() {
        // The event carries only the envelope: header, sdk and config token.
        postAsync(endpoints.init) { /* empty body — no event-specific fields */ }
    }

    /**
     * Logs bid request initiation (before network call).
     */
    fun trackBidRequest(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        mediatorAttemptPayload: String = "",
    ) {
        postAuctionEvent(endpoints.bidReq, EVENT_BID_REQ, auction) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
        }
    }

    /**
     * Logs successful bid load (ad ready to show).
     */
    fun trackLoadSuccess(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        mediatorAttemptPayload: String = "",
    ) {
        postAuctionEvent(endpoints.loadSuccess, EVENT_LOAD_SUCCESS, auction) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
        }
    }

    /**
     * Logs auction loss.
     */
    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        error: CloudXError? = null,
        mediatorAttemptPayload: String = "",
    ) {
        postAuctionEvent(endpoints.loss, EVENT_LOSS, auction) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
            body.put("lossReason", lossReason.code)
            if (error != null) {
                body.put("errorCode", error.code.code)
                body.put("errorMessage", error.message)
            }
        }
    }

    /**
     * Fires the start-of-orchestration event, carrying the orchestration and ad unit identity.
     */
    fun trackOrchestrationStart(
        orchestrationId: String,
        adUnitId: String,
        adUnitType: String,
        adUnitName: String?,
        configPayload: String? = null,
    ) {
        // An orchestration start has no auctionId, so it cannot use the per-auction gate.
        postAsync(endpoints.orchestrationStart, configPayload) { body ->
            body.put("auction", JSONObject().apply {
                put("orchestrationId", orchestrationId)
                put("adUnitId", adUnitId)
                put("adUnitType", adUnitType)
                if (adUnitName != null) put("adUnitName", adUnitName)
            })
        }
    }


    /**
     * Logs a single mediator-attempt outcome. `errorCode` here uses the CloudXErrorCode taxonomy.
     */
    fun trackMediatorAttempt(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        bidPayload: String = "",
        durationMs: Long,
        priceUsd: Double? = null,
        revenuePrecision: String? = null,
        floorUsd: Double? = null,
        error: CloudXError? = null,
        mediatorAttemptPayload: String = "",
    ) {
        // Mediator attempts bypass the once-per-auction gate, so repeated attempts for one auction
        // are all sent.
        postAsync(endpoints.mediatorAttempt, auction.configPayload) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
            body.put("durationMs", durationMs)
            if (error == null) {
                // Price and revenuePrecision are reported only for successful attempts.
                // revenuePrecision is written only when a valid price was written, so it never
                // appears alone.
                priceUsd?.takeIf { it.isFinite() && it >= 0.0 }?.let {
                    body.put("priceUsd", it)
                    revenuePrecision?.takeIf { p -> p.isNotBlank() }?.let { p ->
                        body.put("revenuePrecision", p)
                    }
                }
            }
            // The floor is reported whether or not the attempt failed. NaN, infinite and negative
            // values are omitted.
            floorUsd?.takeIf { it.isFinite() && it >= 0.0 }?.let { body.put("floorUsd", it) }
            if (error != null) {
                body.put("errorCode", error.code.code)
                body.put("errorMessage", error.message)
            }
        }
    }

    /**
     * Logs the orchestration-level outcome.
     */
    fun trackOrchestratorSelection(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        bidPayload: String = "",
        durationMs: Long,
        mediatorAttemptPayload: String = "",
        summary: OrchestrationOutcome.Summary? = null,
        postBidAttempted: Boolean? = null,
        priceUsd: Double? = null,
    ) {
        // Selection events are never deduplicated; success and failure share the same endpoint.
        postAsync(endpoints.orchestratorSelection, auction.configPayload) { body ->
            body.put("durationMs", durationMs)
            putOrchestrationSummary(body, summary, postBidAttempted)
            // Only finite, non-negative prices are written. For example, -1.0 or NaN leaves
            // `priceUsd` out.
            priceUsd?.takeIf { it.isFinite() && it >= 0.0 }?.let { body.put("priceUsd", it) }
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
        }
    }

    /**
     * Logs an orchestration-level error. No auction/bid payload is attached.
     */
    fun trackOrchestratorSelectionFailure(
        orchestrationId: String,
        adUnitId: String,
        adUnitType: String,
        adUnitName: String?,
        error: CloudXError,
        durationMs: Long,
        configPayload: String? = null,
        summary: OrchestrationOutcome.Summary? = null,
        postBidAttempted: Boolean? = null,
    ) {
        // The failure event uses the caller's token or the tracker-level one, since it has no
        // auction context.
        postAsync(endpoints.orchestratorSelection, configPayload) { body ->
            body.put("durationMs", durationMs)
            putOrchestrationSummary(body, summary, postBidAttempted)
            // Failure events carry orchestrationId + adUnit* directly.
            body.put("auction", JSONObject().apply {
                put("orchestrationId", orchestrationId)
                put("adUnitId", adUnitId)
                put("adUnitType", adUnitType)
                if (adUnitName != null) put("adUnitName", adUnitName)
            })
            body.put("errorCode", error.code.code)
            body.put("errorMessage", error.message)
        }
    }

    /**
     * Attaches the orchestration rollup (when present) and the optional `postBidAttempted` flag.
     */
    private fun putOrchestrationSummary(
        body: JSONObject,
        summary: OrchestrationOutcome.Summary?,
        postBidAttempted: Boolean?,
    ) {
        summary?.let {
            body.put("attemptCount", it.attemptCount)
            body.put("attemptLoadCount", it.attemptLoadCount)
            // A NaN or infinite sum is omitted, but the two counts are still written.
            it.attemptLoadPriceSum?.takeIf { sum -> sum.isFinite() }
                ?.let { sum -> body.put("attemptLoadPriceSum", sum) }
        }
        // False is sent explicitly; only null leaves `postBidAttempted` out.
        postBidAttempted?.let { body.put("postBidAttempted", it) }
    }

    /**
     * Logs an impression (ad displayed). [creativeId], [realizedRevenueUsd] and [revenuePrecision]
     * describe the bid that rendered; [bidOutcomes] and [postBidAttempted] are attached when given.
     */
    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
        mediatorAttemptPayload: String = "",
        postBidAttempted: Boolean? = null,
        bidOutcomes: List<TelemetryBidOutcome>? = null,
    ) {
        postAuctionEvent(endpoints.impression, EVENT_IMPRESSION, auction) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
            putClientBidFields(body, creativeId, realizedRevenueUsd, revenuePrecision)
            bidOutcomesJson(bidOutcomes, auction)?.let { body.put("bidOutcomes", it) }
            postBidAttempted?.let { body.put("postBidAttempted", it) }
        }
    }

    /**
     * Builds the `bidOutcomes` array from the entries that carry a bid payload. Returns null (omit)
     * when there are none, or when the SERVED count doesn't fit the context: a mediator context
     * (orchestrationId set and a mediator other than cloudx) allows no SERVED row, otherwise
     * exactly one is required.
     */
    private fun bidOutcomesJson(
        entries: List<TelemetryBidOutcome>?,
        auction: TelemetryAuctionContext,
    ): JSONArray? {
        // Rows without a bid payload are dropped before the SERVED count, so a SERVED entry with
        // an empty payload does not count toward the rule below.
        val rows = entries?.filter { it.bidPayload.isNotEmpty() } ?: return null
        if (rows.isEmpty()) return null
        val isMediatorContext = !auction.orchestrationId.isNullOrBlank() &&
            !auction.mediatorName.isNullOrBlank() && auction.mediatorName != "cloudx"
        val served = rows.count { it.outcome == TelemetryBidOutcome.Outcome.SERVED }
        // A mediator context (orchestrationId set and a mediator other than "cloudx") must have
        // zero SERVED rows, and any other context exactly one. For example, a non-mediator auction
        // with two SERVED rows, or with none, omits `bidOutcomes` entirely rather than sending a
        // partial array.
        if (served != (if (isMediatorContext) 0 else 1)) return null
        return JSONArray().apply {
            rows.forEach { row ->
                put(JSONObject()
                    .put("bidTelemetryPayload", row.bidPayload)
                    .put("outcome", row.outcome.wire)
                    .apply {
                        if (row.auctionPayload.isNotEmpty()) {
                            put("auctionTelemetryPayload", row.auctionPayload)
                        }
                    })
            }
        }
    }

    /**
     * Logs ad click (user tapped).
     */
    fun trackClick(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        clickCount: Int,
        creativeId: String? = null,
        mediatorAttemptPayload: String = "",
        postBidAttempted: Boolean? = null,
    ) {
        postAuctionEvent(endpoints.click, EVENT_CLICK, auction) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
            body.put("clickCount", clickCount)
            putClientBidFields(body, creativeId)
            postBidAttempted?.let { body.put("postBidAttempted", it) }
        }
    }

    /**
     * Logs the user-reward callback (rewarded ads).
     */
    fun trackReward(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        rewardAmount: Int,
        rewardLabel: String,
        creativeId: String? = null,
        mediatorAttemptPayload: String = "",
        postBidAttempted: Boolean? = null,
    ) {
        postAuctionEvent(endpoints.reward, EVENT_REWARD, auction) { body ->
            body.put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) body.put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                body.put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) body.put("bidTelemetryPayload", bidPayload)
            body.put("rewardAmount", rewardAmount)
            body.put("rewardLabel", rewardLabel)
            putClientBidFields(body, creativeId)
            postBidAttempted?.let { body.put("postBidAttempted", it) }
        }
    }

    /**
     * Logs SDK error for debugging.
     */
    fun trackError(message: String, details: String?) {
        postAsync(endpoints.error) { body ->
            body.put("message", message)
            // Blank details are omitted, so the field appears only when it carries text.
            details?.takeIf { it.isNotBlank() }?.let { body.put("details", it) }
        }
    }

    /**
     * Per-impression client-side ad-revenue event. [adRevenue] is the fully-structured object.
     * [auctionPayload] (optional) is the token correlating to the auction; [orchestratorAttempt]
     * (optional) carries the mediation attempt's auctionId + orchestrationId and its config
     * payload; [configPayload] (optional) is used when the attempt carries none.
     */
    fun trackAdRevenue(
        adRevenue: JSONObject,
        auctionPayload: String? = null,
        orchestratorAttempt: OrchestratorAttemptIdentity? = null,
        configPayload: String? = null,
    ) {
        // Per-attempt configTelemetryPayload token wins over the given value when present.
        val effectiveToken = orchestratorAttempt?.configPayload ?: configPayload
        postAsync(endpoints.adRevenue, effectiveToken) { body ->
            body.put("adRevenue", adRevenue)
            // A null or empty token leaves `auctionTelemetryPayload` out.
            if (auctionPayload != null && auctionPayload.isNotEmpty()) {
                body.put("auctionTelemetryPayload", auctionPayload)
            }
            // Mediated attempts carry auctionId + orchestrationId.
            orchestratorAttempt?.let { attempt ->
                body.put("auction", JSONObject().apply {
                    put("auctionId", attempt.auctionId)
                    // An attempt without an orchestrationId still sends `auction` with only its
                    // auctionId.
                    attempt.orchestrationId?.let { put("orchestrationId", it) }
                })
            }
        }
    }

    /**
     * Forwards an integration event (e.g. `auction_result`) to the backend.
     * The payload is a flat JSON object whose keys become top-level fields alongside
     * `source` and `event`. A [payloadJson] that doesn't parse as a JSON object adds no fields.
     */
    fun trackIntegrationEvent(source: String, event: String, payloadJson: String) {
        postAsync(endpoints.gamAuctionResult) { body ->
            body.put("source", source)
            body.put("event", event)
            // A payload that is not a JSON object is ignored, and the event is still sent with
            // just `source`, `event` and the envelope.
            runCatching { JSONObject(payloadJson) }.getOrNull()?.let { payload ->
                payload.keys().forEach { key ->
                    if (key !in reservedIntegrationKeys && !body.has(key)) body.put(key, payload.get(key))
                    else logger.w("Dropping reserved key '$key' from integration payload")
                }
            }
        }
    }

    /**
     * Keys the SDK owns on the outbound envelope; an integration payload must not clobber them.
     */
    private val reservedIntegrationKeys = setOf("header", "sdk", "configTelemetryPayload", "source", "event")

    /**
     * Per-auction gate over [postAsync]: drops the event if (auctionId,
     * eventType) was already sent and [eventType] is in [oncePerAuctionEvents].
     */
    private fun postAuctionEvent(
        endpointUrl: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        block: (JSONObject) -> Unit,
    ) {
        // Dedup only when the caller-threaded eventType is flagged by remote config (oncePerAuctionEvents).
        if (eventType in oncePerAuctionEvents) {
            // Entries stay in the set until `clearAuctionDedup` is called for this auctionId.
            val key = AuctionEventKey(auction.auctionId, eventType)
            synchronized(sentAuctionEvents) {
                // `add` returning false means this auction already sent this event type. The check
                // and the insert happen under one lock, so two threads racing on the same key send
                // only one event.
                if (!sentAuctionEvents.add(key)) {
                    logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                    return
                }
            }
        }
        postAsync(endpointUrl, auction.configPayload, block)
    }

    /**
     * Enqueues one telemetry POST; a null [endpointUrl] drops the event.
     *
     * The [trustedClock] timestamp is captured here, on the posting thread, before the coroutine
     * launch, so events queued close together keep the order in which they were produced.
     */
    private fun postAsync(
        endpointUrl: String?,
        auctionConfigPayload: String? = null,
        // Event-specific fields written to the body beyond header + sdk + configTelemetryPayload.
        block: (JSONObject) -> Unit,
    ) {
        // Event types with no configured endpoint are dropped silently, without being persisted.
        if (endpointUrl == null) {
            return
        }
        // The timestamp is read before the launch, so an event's time reflects when it was
        // produced, not when the IO scope got round to building it.
        val timestamp = trustedClock.now()
        // A per-auction auctionConfigPayload overrides the tracker-level value in the envelope.
        val effectivePayload = auctionConfigPayload ?: configPayload
        scope.launch {
            val body = JSONObject().apply {
                put("header", newTelemetryHeader(trustedNowMs = timestamp))
                put("sdk", sdkBlockProvider.create().toJson())
                // The header, sdk and config token are written before `block`, so an event block
                // that puts one of these keys replaces the SDK value.
                if (effectivePayload.isNotEmpty()) put("configTelemetryPayload", effectivePayload)
                block(this)
            }
            val payloads = listOf(body)
            // The persisted copy is the fully built body, header included. A later retry resends
            // the original timestamp rather than minting a new one.
            val pending = listOf(PendingTelemetryEvent(endpointUrl, body.toString()))
            sendAndPersistOnFailure(endpointUrl, payloads, pending)
        }
    }

    /**
     * Writes the non-blank client-side bid fields into a `bid` object, attached only when non-empty.
     */
    private fun putClientBidFields(
        body: JSONObject,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
    ) {
        val bid = JSONObject()
        creativeId?.takeIf { it.isNotBlank() }?.let { bid.put("creativeId", it) }
        // NaN and infinite revenue values are omitted; unlike other fields, no sign check applies.
        realizedRevenueUsd?.takeIf { it.isFinite() }?.let { bid.put("realizedRevenueUsd", it) }
        revenuePrecision?.takeIf { it.isNotBlank() }?.let { bid.put("revenuePrecision", it) }
        // The `bid` object is attached only when at least one field survived. All-null or blank
        // inputs add no empty `{}`.
        if (bid.length() > 0) body.put("bid", bid)
    }

    /**
     * Sends [payloads] to [endpointUrl]; on a retryable failure appends [pendingEvents] to the
     * persistent store for a later [retryPendingEvents] sweep.
     */
    private suspend fun sendAndPersistOnFailure(
        endpointUrl: String,
        payloads: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>,
    ) {
        val result = api.post(endpointUrl, payloads)
        // A success, or any result that is not a Failure, ends here without touching the store.
        if (result !is CXResult.Failure) return
        val error = result.error
        // Client errors are treated as permanent, so these events are never queued and are lost.
        // Only other failures reach the store.
        if (error.code.isNonRetryableClientError()) {
            // Client rejection — discard rather than queue for retry.
            logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
            return
        }
        logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
        pendingEvents.forEach { pendingEventStore.append(it) }
    }

    /**
     * These names are matched against `oncePerAuctionEvents`, so remote config must use the same
     * strings.
     */
    private companion object {
        const val EVENT_BID_REQ = "bidReq"
        const val EVENT_LOAD_SUCCESS = "loadSuccess"
        const val EVENT_LOSS = "loss"
        const val EVENT_IMPRESSION = "impression"
        const val EVENT_CLICK = "click"
        const val EVENT_REWARD = "reward"
    }
}

package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.failureOrNull
import io.cloudx.sdk.internal.util.successOrNull
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext

import java.util.concurrent.CancellationException

import kotlin.Pair
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.time.TimeSource

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Collects bid request extras from the configured, eligible third party adapters, in parallel.
 *
 * Eligibility depends on each network's token strategy:
 *
 * - [TokenStrategy.AFTER_INIT] (the default): only adapters that are already ready take part.
 * - [TokenStrategy.ON_INIT_START]: adapters whose initialization has started take part too.
 *
 * Tokens held by the prewarm [store] are served first; the remaining networks are collected
 * live, through the [coalescer] when there is one. The live collections share one deadline,
 * the longest per-network timeout among them; networks not done by then are left out of the
 * request. The prewarmed slots a collection consumed are returned in
 * [CollectedExtras.emptiedSlots].
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val readiness: AdapterReadinessRegistry,
    private val bidderInitData: Map<AdNetwork, Bundle>,
    private val timeoutsMs: Map<AdNetwork, Long> = emptyMap(),
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    /** Prewarmed-token store. `null` = live collection only. */
    private val store: BidTokenStore? = null,
    /** Coordinates live collections per network and ad format. `null` = the provider is called directly. */
    private val coalescer: BidTokenCollectionCoalescer? = null,
    /** Refills the slots taken by a collection that failed. `null` = no refill. */
    private val abandonedTakeRefiller: BidTokenRefiller? = null,
    /**
     * Token strategy per network when no [BidderSettings] is in the coroutine context.
     * Defaults to [TokenStrategy.AFTER_INIT] for every network.
     */
    private val strategyFor: (AdNetwork) -> TokenStrategy = { TokenStrategy.AFTER_INIT },
    /** Per-network live collection timeout through the [coalescer] without settings; default: no bound. */
    private val extrasTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    /**
     * Per-network deadline for the batch of live collections without settings. The batch waits
     * at most the longest of these among its networks. Default: no bound.
     */
    private val batchTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    /**
     * Session-level prewarm target per network: its ad-unit id and format, or null when
     * unknown.
     */
    private val sessionTokenTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>? = { null },
    /**
     * Enable switch, only consulted when no settings are in the coroutine context.
     * Default: enabled.
     */
    private val isConfigured: (AdNetwork) -> Boolean = { true },
) {
    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    /**
     * Collect the bid request extras of the eligible networks, keyed by their network.
     * Networks that do not deliver in time are omitted.
     */
    suspend fun collect(adUnitId: String, adFormat: CloudXAdFormat): CollectedExtras {
        val settings = coroutineContext[BidderSettings.Key]

        // Settings are read once here and passed down, so every step of this round sees the same
        // settings.
        val eligibleProviders = providers.filterKeys { isEligible(it, settings) }

        // With nothing eligible, no telemetry is recorded and no store lookup happens.
        if (eligibleProviders.isEmpty()) {
            return CollectedExtras(extras = emptyMap(), emptiedSlots = emptySet())
        }

        logger.i("Collecting bid request extras for: ${eligibleProviders.keys.map(AdNetwork::networkName).sorted().joinToString()}")

        val timeMarkStart = TimeSource.Monotonic.markNow()

        val collectedExtras = collectBidRequestExtras(eligibleProviders, adUnitId, adFormat, settings)

        metricsTelemetryTracker?.track(TelemetryMetric.BidTokenCollectionAll(
            requestDuration = timeMarkStart.elapsedNow().inWholeMilliseconds,
            adapterCount = eligibleProviders.size,
        ))

        return collectedExtras
    }

    /**
     * Result of one collection round. [emptiedSlots] lists the prewarmed slots this
     * collection consumed or found stale, to be refilled.
     */
    internal data class CollectedExtras(
        val extras: Map<AdNetwork, Bundle>,
        val emptiedSlots: Set<BidTokenRefillTarget>,
    )

    /**
     * Whether [network] takes part in the next bid request: it must be configured and
     * either ready, or started with the [TokenStrategy.ON_INIT_START] strategy
     * ([BidderSettings]' resolved mode, or [strategyFor] without settings).
     */
    private fun isEligible(network: AdNetwork, settings: BidderSettings?): Boolean {
        /**
         * Settings in the coroutine context take precedence over the constructor's isConfigured
         * lambda.
         */
        if (!(settings?.isConfigured(network) ?: isConfigured(network))) return false
        if (readiness.isReady(network)) return true
        /**
         * A failed network is never eligible, whatever its token strategy.
         */
        if (readiness.isFailed(network)) return false
        // Networks still initializing only take part under ON_INIT_START.
        return readiness.isStarted(network) &&
            (settings?.tokenStrategy(network) ?: strategyFor(network)) == TokenStrategy.ON_INIT_START
    }

    private suspend fun collectBidRequestExtras(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        settings: BidderSettings?,
    ): CollectedExtras = coroutineScope {
        // Slots this collection takes a token from; handed to the refiller when the
        // collection fails.
        val emptiedSlots = mutableSetOf<BidTokenRefillTarget>()

        try {
            // collectWithTakenSlots fills emptiedSlots as it goes, so whatever slots were taken
            // before a failure are still visible here.
            collectWithTakenSlots(eligibleProviders, adUnitId, adFormat, emptiedSlots, settings)
        } catch (e: Throwable) {
            // Slots whose tokens were taken from the store are refilled when the collection
            // throws, including on cancellation, so a failed request does not leave them empty.
            // The set is copied before it is handed over.
            if (emptiedSlots.isNotEmpty()) {
                abandonedTakeRefiller?.onBidRequestSent(emptiedSlots.toSet())
            }
            // The original throwable is rethrown unchanged so that cancellation keeps propagating.
            throw e
        }
    }


    private suspend fun collectWithTakenSlots(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
        settings: BidderSettings?,
    ): CollectedExtras = coroutineScope {
        // Tokens served from the prewarm store.
        val fromStore = eligibleProviders.keys.mapNotNull { network ->
            takeFromStore(network, adUnitId, adFormat, emptiedSlots, settings)?.let { network to it }
        }.toMap()

        // Everything else is collected live, in parallel.
        val liveProviders = eligibleProviders.filterKeys { it !in fromStore }
        val pending = liveProviders.map { (network, provider) ->
            network to async {
                collectLive(network, provider, adUnitId, adFormat, settings)?.let { network to it }
            }
        }

        // The live collections share one deadline: the longest per-network timeout among them.
        val batchTimeoutMs = liveProviders.keys.maxOfOrNull {
            // With settings present, the batch deadline uses the same extrasTimeoutMs that
            // collectLive passes to the coalescer, so the batch waits as long as the slowest
            // network's own bound. For example, per-network timeouts of 300 and 800 ms give an 800
            // ms batch.
            if (settings != null) settings.extrasTimeoutMs(it) else batchTimeoutMsFor(it)
        } ?: Long.MAX_VALUE
        // withTimeoutOrNull returns null only when the deadline fires, so the run block below
        // handles the timed-out batch; a batch that finishes in time keeps every result, including
        // the null ones from failed collections.
        val live = withTimeoutOrNull(batchTimeoutMs) { pending.map { (_, deferred) -> deferred.await() } }
            ?: run {
                // Deadline reached: keep whatever is done, drop and cancel the rest.
                val pendingNames = pending
                    .filterNot { (_, deferred) -> deferred.isCompleted }
                    .map { (network, _) -> network.networkName }.sorted().joinToString()
                logger.i("Bid token batch hit its ${batchTimeoutMs}ms deadline, dropping from this request: $pendingNames")
                // The results stay in the order of pending, so each completed deferred still pairs
                // with its own network; getCompleted is only called after isCompleted has been
                // checked, so it does not throw for one that is still running.
                pending.map { (_, deferred) ->
                    if (deferred.isCompleted) deferred.getCompleted() else null
                }.also { pending.forEach { (_, deferred) -> deferred.cancel() } }
            }

        CollectedExtras(
            extras = fromStore + live.filterNotNull().toMap(),
            emptiedSlots = emptiedSlots.toSet(),
        )
    }

    /**
     * The slot to refill for [network]: the requested slot under placement scope, the session
     * target's ad-unit id (else the requested one) with the requested format under format
     * scope, and the session target otherwise.
     */
    private fun refillTargetFor(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): BidTokenRefillTarget? {
        val scope = bidTokenScope(network)
        return when {
            // Placement scope refills the exact requested slot. Format scope keeps the requested
            // format but prefers the session ad-unit id. Any other scope refills only the session
            // target, and returns null, so nothing is refilled, when that target is unknown.
            scope.isPlacementScoped ->
                BidTokenRefillTarget(network, adUnitId, adFormat)
            scope.isFormatScoped ->
                BidTokenRefillTarget(network, sessionTokenTarget(network)?.first ?: adUnitId, adFormat)
            else -> sessionTokenTarget(network)?.let { (id, format) ->
                BidTokenRefillTarget(network, id, format)
            }
        }
    }

    /**
     * Serves [network] from the prewarm store when it holds a usable token, registering its
     * slot for refill (see [refillTargetFor]) and recording telemetry (hit/miss/stale).
     * Returns null on miss, stale entry, or no store.
     */
    private fun takeFromStore(
        network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
        settings: BidderSettings?,
    ): Bundle? {
        val store = this.store ?: return null
        // A null max age is passed through when there are no settings; the store decides what that
        // means.
        val (result, bundle) = store.takeWithState(
            network, adUnitId, adFormat, settings?.tokenMaxAgeMs(network),
        )
        return if (bundle != null) {
            metricsTelemetryTracker?.track(TelemetryMetric.TokenStoreHit(network.networkName))
            logger.i("Serving prewarmed bid token for $network")
            // A slot that resolves to no refill target is not registered, but the token is still
            // served.
            refillTargetFor(network, adUnitId, adFormat)?.let(emptiedSlots::add)
            bundle
        } else {
            val metric = when (result) {
                // A stale entry serves nothing, but its slot still needs refilling; a plain miss
                // registers no slot.
                BidTokenStore.State.STALE -> {
                    // A stale entry's slot is registered for refill too.
                    refillTargetFor(network, adUnitId, adFormat)?.let(emptiedSlots::add)
                    TelemetryMetric.TokenStoreStale(network.networkName)
                }
                else -> TelemetryMetric.TokenStoreMiss(network.networkName)
            }
            metricsTelemetryTracker?.track(metric)
            null
        }
    }

    /**
     * Collects [network]'s extras live: through the [coalescer] when there is one, bounded by
     * the network's extras timeout, else by calling the provider directly.
     */
    private suspend fun collectLive(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String, adFormat: CloudXAdFormat,
        settings: BidderSettings?,
    ): Bundle? {
        // Without a coalescer, collectOne uses its default timeout from timeoutsMs, and no bound
        // when the network has no entry there.
        val coalescer = this.coalescer ?: // No coalescer: call the provider directly.
            return collectOne(network, provider, adUnitId, adFormat).successOrNull()
        val timeoutMs = if (settings != null) settings.extrasTimeoutMs(network)
                        else extrasTimeoutMsFor(network)
        // A failed or timed-out coalesced collection becomes null here, and the network is then
        // left out of the extras.
        return coalescer.collect(network, adFormat, adUnitId, timeoutMs)
            .successOrNull()
    }

    /**
     * One live `provideExtras` call, bounded by [timeoutMs]; null means no bound.
     */
    internal suspend fun collectOne(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        timeoutMs: Long? = timeoutsMs[network] ?: Long.MAX_VALUE,
    ): CXResult<Bundle> {
        val timeMarkStart = TimeSource.Monotonic.markNow()
        logger.i("Collecting bid request extras for $network")
        return try {
            collectOneTracked(network, provider, adUnitId, adFormat, timeoutMs, timeMarkStart)
        } catch (ce: TimeoutCancellationException) {
            // An enclosing timeout cancelled the call: track it as a timeout and rethrow.
            trackBidRequestExtrasCollection(network, timeMarkStart.elapsedNow().inWholeMilliseconds,
                CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure("Bid token collection cancelled by an enclosing timeout").failureOrNull()
            )
            throw ce
        }
    }

    private suspend fun collectOneTracked(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        timeoutMs: Long?,
        timeMarkStart: TimeSource.Monotonic.ValueTimeMark,
    ): CXResult<Bundle> {
        // A null timeout is treated as Long.MAX_VALUE, so the call has no bound. This
        // withTimeoutOrNull turns its own expiry into a failure result rather than an exception.
        val extrasResult = withTimeoutOrNull(timeoutMs ?: Long.MAX_VALUE) {
            awaitBidRequestExtras(
                provider = provider,
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormat,
                serverExtras = bidderInitData[network] ?: Bundle.EMPTY,
                network = network,
            )
        } ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
            if (timeoutMs != null) "Bid token collection timed out after ${timeoutMs}ms" else "Bid token collection timed out with no timeout set",
        )

        extrasResult.failureOrNull()?.let { error ->
            logger.e("Failed to collect bid request extras for $network: ${error.formattedMessage}", error.cause)
        }

        // Telemetry is recorded for every outcome, success, failure or timeout, with the elapsed
        // time measured from before the call.
        trackBidRequestExtrasCollection(network, timeMarkStart.elapsedNow().inWholeMilliseconds, extrasResult.failureOrNull())

        return extrasResult
    }

    /**
     * Bridges the callback-based [CloudXAdapterBidRequestExtrasProvider] to a suspending call,
     * run on the thread the provider requires.
     */
    private suspend fun awaitBidRequestExtras(
        provider: CloudXAdapterBidRequestExtrasProvider,
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        network: AdNetwork,
    ): CXResult<Bundle> {
        @Suppress("UseBundleToKt")
        val body = suspend {
            suspendCancellableCoroutine<CXResult<Bundle>> { continuation ->
                val extrasParams = AdapterParamsFactory.createBidExtrasParams(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormat,
                    serverExtras = serverExtras,
                    listener = object : CloudXAdapterBidExtrasListener {
                        override fun onExtrasProvided(extras: Bundle) {
                            // The isActive checks make any callback after the first one, or after
                            // cancellation or a timeout, do nothing instead of resuming twice.
                            if (continuation.isActive) continuation.resume(CXResult.Success(extras))
                        }

                        override fun onExtrasProvisionFailed(error: CloudXError) {
                            if (continuation.isActive) continuation.resume(error.toFailure())
                        }
                    },
                    component = "${network}BidRequestExtrasProvider",
                )
                try {
                    provider.provideExtras(extrasParams)
                } catch (ce: CancellationException) {
                    // Cooperative cancellation is never swallowed.
                    throw ce
                } catch (err: LinkageError) {
                    // A synchronous throw from provideExtras is turned into a failure result
                    // instead of leaving the continuation suspended.
                    if (continuation.isActive) continuation.resume(err.toCloudXError().toFailure())
                } catch (e: Exception) {
                    if (continuation.isActive) continuation.resume(e.toCloudXError().toFailure())
                }
            }
        }
        // Any other thread requirement runs in the caller's context.
        return when (provider.extrasThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { body() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { body() }
            else -> body()
        }
    }

    private fun trackBidRequestExtrasCollection(
        network: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        // Metadata may be null; the version fields are then left null in the metric.
        val metadata = adapterMetadataResolver.metadataFor(network)
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollection(
                adapter = network.networkName,
                requestDuration = durationMs,
                telemetryError = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                adapterNetworkSdkVersion = metadata?.networkSdkVersion,
                adapterMinimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            )
        )
    }
}

/*
 * Resolves the adapter factories for the configured bidders, then initializes each bidder's
 * adapter and decides for each bidder whether SDK init waits for it. resolveAndInitialize resolves
 * the factories on an IO context and hands them to initializeAdapters. That method runs
 * initializeBidder at the same time for every bidder that has an initializer. Each
 * initializeBidder call records progress in the shared AdapterReadinessRegistry and launches the
 * real init in backgroundScope. It then races that init against the bidder's soft timeout:
 * AFTER_INIT bidders block on the race, while ON_INIT_START bidders run it in the background.
 * awaitAdapterInit turns the adapter's listener callbacks into a suspend result on the thread the
 * adapter asks for.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.failureOrNull
import io.cloudx.sdk.internal.util.requireSuccess
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlin.time.measureTime

/**
 * backgroundScope is held by the service rather than by any one call, so work launched into it
 * continues after resolveAndInitialize returns or its caller is cancelled.
 */
internal class AdapterInitializerService internal constructor(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    // Runs per-bidder adapter init and the soft-deadline watchers of non-gating adapters.
    private val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
) {

    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Resolves adapter factories and initializes the adapters of the given bidders.
     *
     * AFTER_INIT adapters are awaited until they finish or hit their soft init timeout;
     * ON_INIT_START adapters keep initializing in the background without being awaited.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        allowEmpty: Boolean = false,
        // Invoked after adapter factories resolve, before adapter init starts.
        onFactoriesResolved: ((AdapterFactories) -> Unit)? = null,
        // Invoked when adapter init starts for a network.
        onInitTriggered: ((AdNetwork) -> Unit)? = null,
    ): CXResult<AdapterFactories> {
        // A resolution failure is returned unchanged, so no adapter is initialized,
        // onFactoriesResolved never runs and no AdapterInitAll metric is sent.
        val factoriesResult = withIOContext {
            adapterResolver.resolveAdapterFactories(
                bidders.keys,
                metricsTelemetryTracker,
                allowEmpty,
            )
        }
        if (factoriesResult is CXResult.Failure) return factoriesResult
        val adapterFactories = factoriesResult.requireSuccess()

        // Runs before any adapter init starts, so the caller gets the factories even when a gating
        // adapter later takes up to its full soft timeout.
        onFactoriesResolved?.invoke(adapterFactories)

        // Counts only initializers whose network is a bidder key; for example, 3 resolved
        // initializers of which 2 match bidder keys report 2.
        val initializersFound = adapterFactories.initializers.count { (network, _) ->
            network in bidders
        }

        // The timing covers only what initializeAdapters awaits. Background init work and
        // ON_INIT_START watchers are not included, so the metric reflects time spent gating SDK
        // init.
        val initAllDuration = measureTime {
            initializeAdapters(
                context = context,
                bidders = bidders,
                adapterFactories = adapterFactories,
                metricsTelemetryTracker = metricsTelemetryTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                readiness = readiness,
                testMode = testMode,
                onInitTriggered = onInitTriggered,
            )
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInitAll(
                initAllDuration.inWholeMilliseconds,
                initializersFound,
            )
        )

        // Returns success even if individual adapters fail, since those outcomes only go to the
        // readiness registry and telemetry.
        return adapterFactories.toSuccess()
    }

    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        adapterFactories: AdapterFactories,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean,
        onInitTriggered: ((AdNetwork) -> Unit)?,
    ) {
        val initializers = adapterFactories.initializers
        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // A network with no bidder entry counts as AFTER_INIT; this lookup is used only to sort
        // the still-running networks into the two log lines below.
        val strategyFor: (AdNetwork) -> TokenStrategy = { adNetwork ->
            bidders[adNetwork]?.tokenStrategy ?: TokenStrategy.AFTER_INIT
        }

        val initContext = AdapterInitContext(
            context = context,
            testMode = testMode,
            metricsTelemetryTracker = metricsTelemetryTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            readiness = readiness,
            onInitTriggered = onInitTriggered,
        )

        // coroutineScope waits only for the async calls below, not for work launched into
        // backgroundScope. An exception thrown by one initializeBidder cancels its siblings and
        // propagates out.
        coroutineScope {
            bidders.map { (adNetwork, bidder) ->
                val initializer = initializers[adNetwork]
                // Bidders without an initializer are skipped and never marked started, so the
                // readiness registry has no record of them from this code.
                if (initializer == null) {
                    logger.w("No initializer found for $adNetwork")
                    null
                } else {
                    async {
                        initializeBidder(
                            network = adNetwork,
                            bidder = bidder,
                            initializer = initializer,
                            initContext = initContext,
                        )
                    }
                }
            }.filterNotNull().awaitAll()

            // Report adapters that are still initializing once all gates have been passed.
            val (onInitStartPending, afterInitPending) = readiness.inProgress().partition {
                // For example, an AFTER_INIT network whose soft timeout already passed but which
                // is still in progress lands in afterInitPending and is logged as a warning.
                strategyFor(it) == TokenStrategy.ON_INIT_START
            }
            if (onInitStartPending.isNotEmpty()) {
                logger.i(
                    "Init complete; onInitStart adapters still initializing: " +
                        onInitStartPending.map { it.networkName }.sorted().joinToString()
                )
            }
            if (afterInitPending.isNotEmpty()) {
                logger.w(
                    "Init complete; afterInit adapters still initializing past soft deadline: " +
                        afterInitPending.map { it.networkName }.sorted().joinToString()
                )
            }
        }
    }

    /**
     * Initializes one bidder: marks it started and launches its adapter init in the background.
     *
     * For [TokenStrategy.ON_INIT_START] the soft deadline is watched in the background and
     * [BidderInitGate.NOT_WAITED] is returned right away; otherwise this suspends until the
     * adapter finishes initializing or its soft init timeout passes.
     */
    internal suspend fun initializeBidder(
        network: AdNetwork,
        bidder: Config.Bidder,
        initializer: CloudXAdapterInitializer,
        initContext: AdapterInitContext,
    ): BidderInitGate {
        // A monotonic mark keeps the duration unaffected by wall-clock changes; it starts before
        // markStarted and the thread switch, so both are included in the reported time.
        val start = TimeSource.Monotonic.markNow()
        val softTimeoutMs = bidder.softInitTimeoutMs

        logger.i("Initializing adapter for $network (softTimeoutMs=$softTimeoutMs)")

        // Only the background job completes this, after readiness and telemetry are updated, so a
        // watcher released by it runs after the final state is recorded.
        val gateReleased = CompletableDeferred<Unit>()

        // Marked before launching, so the network is never reported ready or failed without first
        // having been marked started.
        initContext.readiness.markStarted(network)

        initContext.onInitTriggered?.invoke(network)

        // Launched in backgroundScope, so the init keeps running past the soft timeout and after
        // the caller returns; the outcome still reaches readiness and telemetry later.
        backgroundScope.launch {
            val result = awaitAdapterInit(
                initializer = initializer,
                context = initContext.context,
                serverExtras = bidder.initData,
                testMode = initContext.testMode,
                adNetwork = network,
            )

            // Every finished init ends in exactly one of markReady or markFailed.
            when (result) {
                is CXResult.Success -> initContext.readiness.markReady(network)
                is CXResult.Failure -> initContext.readiness.markFailed(network)
            }

            val error = result.failureOrNull()
            if (error != null) {
                logger.e("Failed to initialize adapter for $network: ${error.formattedMessage}", error.cause)
            }

            trackAdapterInit(
                metricsTelemetryTracker = initContext.metricsTelemetryTracker,
                eventTelemetryTracker = initContext.eventTelemetryTracker,
                adNetwork = network,
                durationMs = start.elapsedNow().inWholeMilliseconds,
                error = error,
            )

            // If this job dies before reaching this line, the gate is never completed and the
            // watcher is released only by its timeout.
            gateReleased.complete(Unit)
        }

        // Waits for the adapter init to finish; reports a soft timeout if it takes longer.
        val watchSoftDeadline: suspend () -> Unit = {
            select<Unit> {
                // select favours the first clause, so a gate that is already complete wins even
                // when the timeout is zero or negative.
                gateReleased.onAwait { }
                // When the timeout wins, only a soft-timeout metric is sent; the adapter init is
                // not cancelled and may still mark the network ready or failed later.
                onTimeout(softTimeoutMs) {
                    val metadata = adapterMetadataResolver.metadataFor(network)
                    initContext.metricsTelemetryTracker.track(
                        TelemetryMetric.AdapterInitSoftTimeout(
                            network.networkName,
                            softTimeoutMs,
                            metadata?.adapterVersion,
                            metadata?.networkSdkVersion,
                            metadata?.minimumSdkVersion,
                            metadata?.adapterApiVersion,
                        )
                    )
                }
            }
        }

        // ON_INIT_START bidders still get the watcher, so a slow adapter is reported as a soft
        // timeout even though SDK init does not wait for it.
        if (bidder.tokenStrategy == TokenStrategy.ON_INIT_START) {
            logger.i("$network is onInitStart, not gating SDK init on its adapter")
            backgroundScope.launch { watchSoftDeadline() }
            return BidderInitGate.NOT_WAITED
        }

        // For AFTER_INIT bidders this suspends the caller for at most about softTimeoutMs, or less
        // if the adapter finishes sooner.
        watchSoftDeadline()
        return BidderInitGate.WAITED
    }

    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        // Only the first outcome resumes the continuation, whether it is onInitialized,
        // onInitializationFailed or a thrown exception. The isActive checks drop later callbacks
        // and callbacks after cancellation, because resuming twice would throw.
        val block: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine<CXResult<Unit>> { continuation ->
                val initParams = AdapterParamsFactory.createInitParams(
                    context,
                    serverExtras,
                    testMode,
                    object : CloudXAdapterInitListener {
                        override fun onInitialized() {
                            if (continuation.isActive) continuation.resume(Unit.toSuccess())
                        }

                        override fun onInitializationFailed(error: CloudXError) {
                            if (continuation.isActive) continuation.resume(error.toFailure())
                        }
                    },
                    "${adNetwork}AdapterInitializer",
                )

                // Exceptions thrown synchronously by initialize become a failure result, while
                // cancellation is rethrown so the coroutine can be cancelled normally.
                try {
                    initializer.initialize(initParams)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resume(e.toCloudXError().toFailure())
                    }
                }
            }
        }

        // MAIN runs on the main dispatcher and BACKGROUND on the IO context. Any other value runs
        // in the caller's context, which here is the backgroundScope job.
        return when (initializer.initThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { block() }

            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }

            else -> block()
        }
    }

    /**
     * Sends one AdapterInit metric per finished init, with any metadata fields null when the
     * resolver has no metadata for the network; failures also produce an error event.
     */
    private fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?,
    ) {
        val metadata = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                adNetwork.networkName,
                durationMs,
                error?.toTelemetryError(),
                metadata?.adapterVersion,
                metadata?.networkSdkVersion,
                metadata?.minimumSdkVersion,
                metadata?.adapterApiVersion,
            )
        )

        // The error event carries the cause's stack trace, or null when the error has no cause.
        error?.let { initError ->
            eventTelemetryTracker.trackError(
                "Adapter initialization failed: ${adNetwork.networkName} - ${initError.formattedMessage}",
                initError.cause?.stackTraceToString(),
            )
        }
    }
}

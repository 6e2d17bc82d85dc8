/*
 * Picks a winning bid for an arbiter request and hands it to a listener from a coroutine on the
 * given scope. run creates a random request id and a monotonic start mark, then launches the work.
 * With no bids or one bid the result is built locally. With two or more bids the result comes from
 * the arbiter service, and a missing service or a Failure falls back to the highest plaintext bid.
 * Every branch ends in completeWithMetric, which records the elapsed time and then notifies the
 * listener.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.time.TimeSource

/**
 * The providers are lambdas called inside run, so the service and price store are looked up at the
 * time of each request rather than when the coordinator is built.
 */
internal class CXArbiterCoordinator(
    private val arbiterServiceProvider: () -> ArbiterService? = { CXSdk.instance.sdkContext?.arbiterService },
    private val realizedPriceStoreProvider: () -> RealizedPriceStore? = { CXSdk.instanceOrNull?.sdkContext?.realizedPriceStore },
    private val scope: CoroutineScope = ThreadUtils.createMainScope("CXArbiterCoordinator"),
    private val metricsCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
) {

    private val logger = CXLogger.forComponent("CXArbiterCoordinator")

    fun run(
        configuration: CloudXArbiterConfiguration,
        listener: CloudXArbiterListener,
        orchestrationId: String? = null,
        configPayloadToken: String? = null,
    ) {
        logger.i("arbiter(bidCount=${configuration.bids.size})")
        // The id is created before launching, so local, service and fallback results all carry the
        // same request id.
        val id = UUID.randomUUID().toString()
        // Marking before launch means the recorded duration includes any wait for the scope to
        // dispatch the coroutine.
        val startMark = TimeSource.Monotonic.markNow()
        scope.launch {
            when {
                configuration.bids.isEmpty() -> {
                    logger.d("arbiter has no bids, skipping service")
                    completeWithMetric(listener, fallbackResult(id, configuration), startMark)
                }

                configuration.bids.size == 1 -> {
                    logger.d("arbiter has one bid, skipping service")
                    // A lone bid wins as it is, with no price check, whereas the fallback path can
                    // return NONE for bids it cannot price.
                    completeWithMetric(listener, resultFor(id, configuration.bids.first()), startMark)
                }

                else -> {
                    val service = arbiterServiceProvider()
                    if (service == null) {
                        logger.d("arbiter service unavailable, using plaintext fallback")
                        completeWithMetric(listener, fallbackResult(id, configuration), startMark)
                        // Leaving the coroutine here keeps the service call, and a second
                        // completion, from running.
                        return@launch
                    }

                    when (val result = service.runArbiter(id, configuration, orchestrationId, configPayloadToken)) {
                        is CXResult.Success -> completeWithMetric(listener, result.value, startMark)
                        is CXResult.Failure -> {
                            logger.w("arbiter comparison failed, using plaintext fallback: ${result.error.formattedMessage}")
                            completeWithMetric(listener, fallbackResult(id, configuration), startMark)
                        }
                    }
                }
            }
        }
    }

    private fun completeWithMetric(
        listener: CloudXArbiterListener,
        result: CloudXArbiterResult,
        startMark: TimeSource.Monotonic.ValueTimeMark,
    ) {
        // The metric is recorded before the listener runs, so it is tracked even if onCompleted
        // throws.
        metricsCollector.track(TelemetryMetric.MethodArbiter(startMark.elapsedNow().inWholeMilliseconds))
        listener.onCompleted(result)
    }

    // Never returns null. When no bid can be priced, or none was supplied, the result has platform
    // NONE and a null bidId.
    private fun fallbackResult(id: String, configuration: CloudXArbiterConfiguration): CXArbiterResult {
        // The store may be null when the SDK has no context, and it is passed to
        // highestPlaintextBid unchanged.
        val selectedBid = configuration.bids.highestPlaintextBid(realizedPriceStoreProvider())
        if (selectedBid == null) {
            if (configuration.bids.isEmpty()) {
                logger.e("arbiter failed: no bids supplied")
            } else {
                logger.w("arbiter: no locally priceable bid among ${configuration.bids.size} candidates, returning NONE")
            }
        }
        return resultFor(id, selectedBid)
    }

    // A null bid maps to platform NONE with NONE's name, a null bidId and empty extras.
    private fun resultFor(id: String, selectedBid: CloudXArbiterBid?): CXArbiterResult = CXArbiterResult(
        requestId = id,
        platform = selectedBid?.platform ?: CloudXArbiterPlatform.NONE,
        platformName = selectedBid?.platformName ?: CloudXArbiterPlatform.NONE.name,
        bidId = selectedBid?.id,
        extras = selectedBid?.extras.orEmpty(),
    )
}

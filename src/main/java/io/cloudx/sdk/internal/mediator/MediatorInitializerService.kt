/*
 * Initializes the third-party mediator SDKs named in the config and returns the factories resolved
 * for them. resolveAndInitialize drops the "cloudx" entry, resolves factories on the resolver
 * dispatcher, then runs initializeModule for every remaining entry concurrently and tracks one
 * aggregate metric once all have finished. initializeModule wraps awaitInitialization in an
 * optional hard timeout and records each outcome in logs and telemetry. awaitInitialization turns
 * the mediator's listener callback into a suspending result on the thread the initializer asks
 * for.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves mediator initializers and runs initialization for configured mediators.
 * Execution flow:
 * 1. Resolve initializers through [MediatorFactoryResolver].
 * 2. Run each external mediator independently under an optional per-mediator hard timeout.
 * 3. Track individual and aggregate init telemetry.
 *
 * Initialization failures are reported through logs and telemetry instead of being thrown.
 */
internal class MediatorInitializerService(
    private val factoryResolver: MediatorFactoryResolver = MediatorFactoryResolver(),
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val resolverDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorInitializerService"),
) {

    /**
     * Suspends until every mediator attempt has finished or timed out; a mediator with no hard
     * timeout whose listener never fires keeps this call suspended.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        configuredMediators: List<Config.Mediator>,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ): MediatorFactories {
        // The built-in "cloudx" mediator is not initialized through an initializer.
        val externalMediators = configuredMediators.filterNot { config ->
            config.mediatorName == "cloudx"
        }
        // Names go into a linked set, so a name listed twice is resolved once, in config order;
        // the loop below still iterates the unfiltered list and initializes such a name twice.
        val resolvedFactories = withContext(resolverDispatcher) {
            factoryResolver.resolveMediatorFactories(
                mediatorNames = externalMediators.mapTo(linkedSetOf()) { it.mediatorName },
                metricsTelemetryTracker = metricsTelemetryTracker,
            )
        }
        // Taken after resolution, so the aggregate time covers only the parallel init phase,
        // measured end to end rather than summed per mediator.
        val initAllStartedAtMs = timeProvider.uptimeMillis()
        // Counts distinct resolved names that appear in the config, e.g. config [a, b, a] with
        // initializers only for a gives 1, while three init calls run.
        val totalMediators = resolvedFactories.initializers.keys.count { name ->
            externalMediators.any { it.mediatorName == name }
        }
        // initializeModule reports failures as values, so the scope fails only if something
        // escapes it, which cancels the sibling inits and skips the aggregate metric.
        coroutineScope {
            externalMediators.map { mediatorConfig ->
                async {
                    initializeModule(
                        context = context,
                        mediatorConfig = mediatorConfig,
                        initializer = resolvedFactories.initializers[mediatorConfig.mediatorName],
                        testMode = testMode,
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        eventTelemetryTracker = eventTelemetryTracker,
                    )
                }
            }.awaitAll()
        }
        val initAllTotalTimeMs = timeProvider.uptimeMillis() - initAllStartedAtMs
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInitAll(
                initTotalTimeMs = initAllTotalTimeMs,
                mediatorsCount = totalMediators,
            )
        )
        // Returned whatever the init outcomes were; a failed init does not remove its factory.
        return resolvedFactories
    }

    /**
     * Has no return value; the outcome is visible only through logs and telemetry.
     */
    @VisibleForTesting
    internal suspend fun initializeModule(
        context: Context,
        mediatorConfig: Config.Mediator,
        initializer: CloudXMediatorInitializer?,
        testMode: Boolean,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
    ) {
        val mediatorName = mediatorConfig.mediatorName
        // Missing initializer: logs and returns early, so no MediatorInit metric and no error
        // event are emitted for this mediator.
        if (initializer == null) {
            val error = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "No initializer found for $mediatorName mediator"
            )
            logger.e(error.message)
            return
        }
        val startedAtMs = timeProvider.uptimeMillis()
        logger.i("Initializing mediator for $mediatorName (hardTimeoutMs=${mediatorConfig.hardInitTimeoutMs ?: "none"})")
        // Hard timeout is opt-in per mediator; when configured, the init result must arrive
        // before the deadline or the mediator is reported as timed out.
        val initializeProvider = suspend {
            // Kept in a lambda so the same call can run either bare or inside withTimeoutOrNull.
            awaitInitialization(
                initializer = initializer,
                context = context,
                serverExtras = mediatorConfig.initData,
                testMode = testMode,
                mediatorName = mediatorName,
            )
        }
        val initResult: CXResult<Unit> = if (mediatorConfig.hardInitTimeoutMs == null) {
            initializeProvider()
        } else {
            val timeoutMs = mediatorConfig.hardInitTimeoutMs
            // awaitInitialization never returns null, so null here means only a timeout; e.g. a
            // 3000 ms limit with a callback at 5000 ms yields the timed-out failure, and the late
            // callback is dropped by complete. A limit of zero or below times out at once.
            withTimeoutOrNull(timeoutMs) {
                initializeProvider()
            } ?: CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "$mediatorName mediator initialization timed out after ${timeoutMs}ms"
            ).toFailure()
        }
        when (initResult) {
            is CXResult.Success -> {
                logger.i("Initialized mediator for $mediatorName")
            }
            is CXResult.Failure -> {
                // The cause is passed on so the log keeps the stack trace of an initializer throw.
                val error = initResult.error
                logger.e(
                    message = "Failed to initialize mediator for $mediatorName: ${error.formattedMessage}",
                    throwable = error.cause,
                )
            }
        }
        // Every outcome emits telemetry, including timeouts and initializer throws.
        val durationMs = timeProvider.uptimeMillis() - startedAtMs
        // Metadata may be null, in which case all four version fields are sent as null.
        val metadata = metadataResolver.metadataFor(mediatorName)
        // Null on success, which leaves the metric's error field empty.
        val failure = initResult as? CXResult.Failure
        metricsTelemetryTracker.track(
            TelemetryMetric.MediatorInit(
                mediatorName = mediatorName,
                callTimeMs = durationMs,
                error = failure?.error?.toTelemetryError(),
                mediatorVersion = metadata?.mediatorVersion,
                mediatorSdkVersion = metadata?.mediatorSdkVersion,
                mediatorSdkSupportedRangeStart = metadata?.minimumSdkVersion,
                mediatorSdkSupportedRangeEnd = metadata?.mediatorApiVersion,
            )
        )
        // The error event is sent only for failures and carries a stack trace only when the error
        // has a cause.
        failure?.let {
            eventTelemetryTracker.trackError(
                message = "Mediator initialization failed: $mediatorName - ${it.error.formattedMessage}",
                details = it.error.cause?.stackTraceToString(),
            )
        }
    }

    // Each init call gets its own listener and resumes at most once, even if the mediator
    // reports more than once or after a timeout has already fired.
    private suspend fun awaitInitialization(
        initializer: CloudXMediatorInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        mediatorName: String,
    ): CXResult<Unit> {
        // Built up front but started only inside the dispatcher chosen from the thread requirement
        // below.
        val initBlock: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine { continuation ->
                val completed = AtomicBoolean(false)

                // The compare-and-set makes one result win even when the mediator calls back twice
                // or from several threads; the isActive check skips resuming after a timeout has
                // cancelled the wait.
                fun complete(result: CXResult<Unit>) {
                    // Resume only while the coroutine is still active and only for the first result.
                    if (continuation.isActive && completed.compareAndSet(false, true)) {
                        continuation.resume(result)
                    }
                }

                // A fresh listener is created per call, so callbacks from one attempt cannot
                // resume another.
                val params = MediatorParamsFactory.createInitParams(
                    context = context,
                    serverExtras = serverExtras,
                    testMode = testMode,
                    listener = object : CloudXMediatorInitListener {
                        override fun onInitializationFinished(result: CXResult<Unit>) {
                            complete(result)
                        }
                    },
                    component = "${mediatorName}MediatorInitializer",
                )
                // A synchronous throw from initialize becomes the result; a listener call arriving
                // afterwards is ignored by complete.
                try {
                    initializer.initialize(params)
                } catch (ce: CancellationException) {
                    // Rethrow when the coroutine is already cancelled; otherwise report it as a failure.
                    if (!continuation.isActive) throw ce
                    // With the coroutine still active, a cancellation thrown by the mediator is
                    // reported like any other throw instead of escaping the suspension.
                    complete(ce.toInitializationFailure())
                } catch (throwable: LinkageError) {
                    // Missing or incompatible classes in the mediator SDK.
                    complete(throwable.toInitializationFailure())
                } catch (exception: Exception) {
                    // Throwables that are neither an Exception nor a LinkageError are not caught
                    // here and leave the suspension.
                    complete(exception.toInitializationFailure())
                }
            }
        }
        // Reading the requirement can itself throw when mediator classes are missing; that failure
        // is returned directly and initialize is never called.
        val initThreadRequirement = try {
            initializer.initThreadRequirement
        } catch (throwable: LinkageError) {
            return throwable.toInitializationFailure()
        } catch (exception: Exception) {
            return exception.toInitializationFailure()
        }
        // MAIN runs on the main dispatcher, BACKGROUND on IO, and any other value runs in the
        // caller's context.
        return when (initThreadRequirement) {
            CloudXMediatorThreadRequirement.MAIN -> withMainContext { initBlock() }
            CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { initBlock() }
            else -> initBlock()
        }
    }

    /**
     * Falls back to the class name when the throwable has no message, e.g. "Mediator initializer
     * threw: NoClassDefFoundError", and keeps the throwable as the cause.
     */
    private fun Throwable.toInitializationFailure(): CXResult<Unit> {
        return CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
            "Mediator initializer threw: ${message ?: javaClass.simpleName}",
            this,
        ).toFailure()
    }
}

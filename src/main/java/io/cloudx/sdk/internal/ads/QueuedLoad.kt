package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Handles the "load() called before initialization/warm-up completes" queue flow.
 *
 * Once [initState] is Initialized and [initJob] has completed, this function:
 * 1. Returns without delivering anything if [isDestroyed] reports true.
 * 2. Checks whether the ad unit was marked with a config-derived error ([adUnitErrorProvider]).
 *    If set, delivers it via [onLoadFailed] and returns — never asks [managerProvider] to build.
 * 3. Otherwise, attempts to retrieve the pre-warmed [M] from [managerProvider].
 *    - If present → delivers via [onLoad].
 *    - If absent  → calls [onManagerUnavailable]; the caller decides on the fallback.
 *
 * @param initState - The initialization state flow.
 * @param initJob - The warm-up job awaited before delivery.
 * @param managerProvider - Lambda that returns the pre-built manager for this ad unit, or null.
 * @param adUnitErrorProvider - Lambda that returns a config-derived [CloudXError] for this ad unit,
 *   or null if no error was registered during init.
 * @param onLoad - Callback invoked with the ready manager when everything is in order.
 * @param onLoadFailed - Callback invoked with the [CloudXError] when initialization did not succeed
 *   or when a config marker exists for this ad unit.
 * @param onManagerUnavailable - Callback invoked when [Initialized][InitializationState.Initialized]
 *   but no manager is present. The caller decides how to surface this.
 * @param logger - Logger for error messages.
 * @param isDestroyed - Returns true if the caller has been destroyed and queued delivery should be skipped.
 */
internal suspend fun <M> resolveQueuedLoad(
    initState: StateFlow<InitializationState>,
    initJob: Job,
    managerProvider: () -> M?,
    adUnitErrorProvider: () -> CloudXError?,
    isDestroyed: () -> Boolean,
    onLoad: (M) -> Unit,
    onLoadFailed: (CloudXError) -> Unit,
    onManagerUnavailable: () -> Unit,
    logger: CloudXLogger
) {
    // Suspends until initialization leaves Initializing, so a load queued early resolves exactly
    // once, to either a success or a failure path.
    val state = initState.first { it !is InitializationState.Initializing }
    when (state) {
        // Any terminal state other than Initialized reports NOT_INITIALIZED, and neither provider
        // is consulted.
        !is InitializationState.Initialized -> {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            onLoadFailed(error)
        }

        is InitializationState.Initialized -> {
            // The warm-up job must finish before the providers are read, otherwise the manager or
            // the ad unit error may not be registered yet and the load would wrongly fall through.
            initJob.join()

            // Checked after the join because destruction can happen while suspended; nothing is
            // delivered in that case.
            if (isDestroyed()) return

            // A config-derived error takes precedence over any manager, so a misconfigured ad unit
            // fails even if a manager happens to exist.
            val adUnitError = adUnitErrorProvider()
            if (adUnitError != null) {
                onLoadFailed(adUnitError)
                return
            }

            val manager = managerProvider()
            if (manager != null) {
                onLoad(manager)
            } else {
                onManagerUnavailable()
            }
        }
    }
}

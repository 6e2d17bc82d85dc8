/*
 * Wraps calls into third-party mediator code so that their throws, callbacks and destroyed state
 * become CXResult values or log entries instead of reaching the caller. The load and show runners
 * share one shape: check isDestroyed, hand the body to dispatchMediatorOperation with the declared
 * thread requirement, check isDestroyed again inside, then turn exceptions into
 * MEDIATOR_INTERNAL_ERROR failures. Loads bridge the two callbacks into a suspension that resumes
 * once. Readiness reads and destroy use the same catch of LinkageError plus Exception but log
 * instead of returning a failure.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs a SAM-shaped mediator load callback on the declared caller-owned thread, resumes the
 * coroutine at most once, and maps synchronous/thrown mediator failures into [CXResult.Failure].
 *
 * Cancellation propagates cleanly and synchronous callbacks run without an extra suspension point.
 */
internal suspend fun <T> runMediatorLoad(
    isDestroyed: () -> Boolean,
    requirement: () -> CloudXMediatorThreadRequirement,
    start: (
        onSuccess: (T) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) -> Unit,
): CXResult<T> {
    if (isDestroyed()) return destroyedMediatorFailure()
    return try {
        dispatchMediatorOperation(requirement()) {
            // Checked again because destroy can run between the first check and the dispatched
            // body.
            if (isDestroyed()) {
                destroyedMediatorFailure()
            } else {
                awaitMediatorResult("load", start)
            }
        }
    } catch (t: CancellationException) {
        // Rethrows when the calling coroutine itself is cancelled; only a CancellationException
        // raised by the mediator while the caller is still active falls through to become a
        // failure.
        currentCoroutineContext().ensureActive()
        toMediatorFailure(t, "load")
    } catch (t: LinkageError) {
        // LinkageError is caught because it is an Error, not an Exception, so the next branch
        // would miss it.
        toMediatorFailure(t, "load")
    } catch (e: Exception) {
        toMediatorFailure(e, "load")
    }
}

/**
 * Runs a mediator show operation on the declared caller-owned thread and maps synchronous or
 * thrown failures into [CXResult.Failure].
 */
internal suspend fun runMediatorShow(
    isDestroyed: () -> Boolean,
    requirement: () -> CloudXMediatorThreadRequirement,
    show: () -> Unit,
): CXResult<Unit> {
    if (isDestroyed()) return destroyedMediatorFailure()
    return try {
        dispatchMediatorOperation(requirement()) {
            if (isDestroyed()) {
                destroyedMediatorFailure()
            } else {
                show()
                Unit.toSuccess()
            }
        }
    } catch (t: CancellationException) {
        currentCoroutineContext().ensureActive()
        toMediatorFailure(t, "show")
    } catch (t: LinkageError) {
        toMediatorFailure(t, "show")
    } catch (e: Exception) {
        toMediatorFailure(e, "show")
    }
}

private suspend fun <T> awaitMediatorResult(
    operation: String,
    start: (
        onSuccess: (T) -> Unit,
        onFailure: (CloudXError) -> Unit,
    ) -> Unit,
): CXResult<T> = suspendCancellableCoroutine { continuation ->
    val completed = AtomicBoolean(false)

    fun complete(result: CXResult<T>) {
        if (
            completed.compareAndSet(
                /* expectedValue = */ false,
                /* newValue = */ true,
            )
        ) {
            // Only the first completion resumes; any later result is dropped silently.
            continuation.resume(result)
        }
    }

    // If start returns without calling either callback, the coroutine stays suspended until it is
    // cancelled.
    try {
        start(
            /* onSuccess = */ { value -> complete(value.toSuccess()) },
            /* onFailure = */ { error -> complete(error.toFailure()) },
        )
    } catch (t: LinkageError) {
        complete(toMediatorFailure(t, operation))
    } catch (e: Exception) {
        complete(toMediatorFailure(e, operation))
    }
}

private fun toMediatorFailure(
    throwable: Throwable,
    operation: String,
): CXResult.Failure = toMediatorError(throwable, operation).toFailure()

/**
 * Falls back to the class name when the message is null, e.g. an IllegalStateException without a
 * message during show gives "Mediator show threw: IllegalStateException".
 */
private fun toMediatorError(throwable: Throwable, operation: String): CloudXError =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError(
        "Mediator $operation threw: ${throwable.message ?: throwable::class.java.simpleName}",
        throwable,
    )

private fun destroyedMediatorFailure(): CXResult.Failure =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("Mediator wrapper destroyed")

/**
 * Returns null when block completes normally, otherwise the mapped error with the throwable kept
 * as its cause.
 */
private inline fun mediatorErrorOrNull(operation: String, block: () -> Unit): CloudXError? = try {
    block()
    null
} catch (t: LinkageError) {
    toMediatorError(t, operation)
} catch (e: Exception) {
    toMediatorError(e, operation)
}

private inline fun CloudXLogger.runMediatorSafely(operation: String, block: () -> Unit) {
    mediatorErrorOrNull(operation, block)?.let { error ->
        e(error.formattedMessage, error.cause)
    }
}

internal fun readMediatorReadiness(
    logger: CloudXLogger,
    isDestroyed: () -> Boolean,
    isReady: () -> Boolean,
): Boolean {
    // A destroyed wrapper or a throwing isReady both report not ready, so readiness never throws.
    if (isDestroyed()) return false
    return try {
        isReady()
    } catch (t: LinkageError) {
        logger.e("Failed to read mediator readiness", t)
        false
    } catch (e: Exception) {
        logger.e("Failed to read mediator readiness", e)
        false
    }
}

internal fun destroyMediatorOnce(
    destroyed: AtomicBoolean,
    logger: CloudXLogger,
    clearListener: () -> Unit,
    destroy: () -> Unit,
) {
    // Only the first caller to flip the flag proceeds; repeat or concurrent calls return here.
    if (
        destroyed.compareAndSet(
            /* expectedValue = */ false,
            /* newValue = */ true,
        ).not()
    ) {
        return
    }
    // The listener is cleared before destroy, and each step's failure is caught and logged on its
    // own, so destroy still runs when clearing throws.
    mediatorErrorOrNull("clear listener", clearListener)?.let { error ->
        logger.e(error.formattedMessage, error.cause)
    }
    mediatorErrorOrNull("destroy", destroy)?.let { error ->
        logger.e(error.formattedMessage, error.cause)
    }
}

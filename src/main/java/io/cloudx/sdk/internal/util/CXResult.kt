/*
 * Models success and failure as values: callers branch with when, map, fold or the nullable
 * accessors, and requireSuccess is the one helper here that turns a failure into an exception.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

/**
 * The outcome of an SDK operation: a value, or the [CloudXError] that stopped it.
 */
sealed class CXResult<out T> {
    data class Success<out T>(val value: T) : CXResult<T>()
    /**
     * Typed CXResult<Nothing>, which fits any CXResult<T> because T is declared out; that is why
     * map can hand a failure back unchanged.
     */
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    val isSuccess: Boolean
        get() = this is Success

    inline fun <R> map(transform: (T) -> R): CXResult<R> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    inline fun <R> fold(onSuccess: (T) -> R, onFailure: (CloudXError) -> R): R = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(error)
    }
}

fun <T> T.toSuccess(): CXResult<T> = CXResult.Success(this)

fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

fun CloudXErrorCode.toFailure(message: String? = null, cause: Throwable? = null): CXResult.Failure =
    CXResult.Failure(CloudXError(this, message, cause))

/**
 * Null for a failure and also for a success holding null, so null alone doesn't tell the two
 * apart.
 */
fun <T> CXResult<T>.successOrNull(): T? = (this as? CXResult.Success)?.value

fun CXResult<*>.failureOrNull(): CloudXError? = (this as? CXResult.Failure)?.error

/** The value; only for a result already known to be a success. */
fun <T> CXResult<T>.requireSuccess(): T = when (this) {
    is CXResult.Success -> value
    is CXResult.Failure -> throw IllegalStateException("Expected a success, got ${error.formattedMessage}")
}

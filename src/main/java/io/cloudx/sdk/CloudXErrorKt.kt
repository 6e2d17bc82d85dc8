@file:JvmName("CloudXErrorKt")

package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError

/**
 * Creates an error; without a [message] the code's name stands for it.
 */
fun CloudXError(
    code: CloudXErrorCode,
    message: String? = null,
    cause: Throwable? = null,
): CloudXError = CXError(code, message ?: cause?.message ?: code.name, cause)

/**
 * Error of this code; [info] becomes its message.
 */
fun CloudXErrorCode.toCloudXError(info: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, info, cause)

/**
 * An unexpected exception as an internal error carrying it as its cause.
 */
fun Throwable.toCloudXError(): CloudXError =
    CloudXError(CloudXErrorCode.INTERNAL_ERROR, message ?: javaClass.simpleName, this)

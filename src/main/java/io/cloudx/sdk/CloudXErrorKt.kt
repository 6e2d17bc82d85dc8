@file:JvmName("CloudXErrorKt")

package io.cloudx.sdk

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

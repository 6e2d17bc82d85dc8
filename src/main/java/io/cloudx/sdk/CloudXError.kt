package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError

/**
 * An error the SDK reports to the publisher.
 */
interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?

    /** "CODE (number): message", for logs. */
    val formattedMessage: String
}

/**
 * Creates an error; without a [message] the code's name stands for it.
 */
fun CloudXError(
    code: CloudXErrorCode,
    message: String? = null,
    cause: Throwable? = null,
): CloudXError = CXError(code, message ?: cause?.message ?: code.name, cause)

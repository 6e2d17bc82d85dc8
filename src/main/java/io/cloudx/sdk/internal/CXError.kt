/*
 * Holds an internal CloudXError with code, message and cause, plus an optional wire error code and
 * config payload that only internal code reads.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

internal data class CXError(
    override val code: CloudXErrorCode,
    override val message: String,
    override val cause: Throwable?,
    internal val wireErrorCode: Int? = null,
    internal val configPayload: String? = null,
) : CloudXError {
    /**
     * Leaves out wireErrorCode and configPayload, which a data class's generated toString would
     * print.
     */
    override fun toString(): String = "CXError(code=$code, message=$message, cause=$cause)"
    override val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"
}

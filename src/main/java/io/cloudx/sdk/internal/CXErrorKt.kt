@file:JvmName("CXErrorKt")

package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError

/**
 * Wire error code carried by a [CloudXError], if any.
 */
val CloudXError.wireErrorCode: Int?
    get() = (this as? CXError)?.wireErrorCode

/**
 * The no-fill config payload carried by a [CloudXError], if any.
 */
val CloudXError.noFillConfigPayload: String?
    get() = (this as? CXError)?.configPayload

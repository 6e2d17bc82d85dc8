/*
 * Sink that CXLogger passes each tagged line and optional throwable to.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel

/**
 * Receives every SDK log line; each handler applies its own level.
 */
interface CXLogHandler {
    fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?)
}

/*
 * Logcat sink that CXLogger calls directly. It drops every line when minLevel is NONE and lines
 * below minLevel otherwise, and it prefixes each tag with "CX:".
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * Writes SDK logs to logcat, from [minLevel] up.
 */
object LogcatHandler : CXLogHandler {
    /**
     * Volatile so a level set on one thread takes effect at once for logging on others.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.WARN

    override fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        // NONE is tested by equality, so it silences everything wherever it sorts; other levels
        // are filtered by CloudXLogLevel's own ordering.
        if (minLevel == CloudXLogLevel.NONE || level < minLevel) return
        val logTag = "CX:$tag"
        when (level) {
            CloudXLogLevel.VERBOSE -> Log.v(logTag, message, throwable)
            CloudXLogLevel.DEBUG -> Log.d(logTag, message, throwable)
            CloudXLogLevel.INFO -> Log.i(logTag, message, throwable)
            CloudXLogLevel.WARN -> Log.w(logTag, message, throwable)
            CloudXLogLevel.ERROR -> Log.e(logTag, message, throwable)
            CloudXLogLevel.NONE -> Unit
        }
    }
}

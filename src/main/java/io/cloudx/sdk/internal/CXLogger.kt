/*
 * Routes every log call through one private log function. LogcatHandler always gets the line first
 * and filters it by its own level. Each registered handler then gets the same line unfiltered.
 * Component loggers only bind a tag, while the top-level d, w and e take the tag on each call.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's log hub: components log through [forComponent]/[forAdUnit] loggers, and each line
 * goes to logcat (from [minLogLevel] up) and to every added [CXLogHandler] (e.g. the remote log).
 */
object CXLogger {
    /**
     * Copy-on-write lets handlers be added or removed while another thread iterates in log,
     * without locking; each forEach walks a snapshot.
     */
    private val handlers = CopyOnWriteArrayList<CXLogHandler>()

    /** The publisher's log level; it also sets what logcat shows. */
    var minLogLevel: CloudXLogLevel
        get() = LogcatHandler.minLevel
        set(value) {
            // There is no field here; the level lives in LogcatHandler, so it gates logcat only
            // and never the added handlers.
            LogcatHandler.minLevel = value
        }

    fun addHandler(handler: CXLogHandler) {
        // addIfAbsent keeps one entry per handler, so adding the same handler twice does not
        // double its output.
        handlers.addIfAbsent(handler)
    }

    fun removeHandler(handler: CXLogHandler) {
        handlers.remove(handler)
    }

    fun forComponent(component: String): CloudXLogger = ComponentLogger(component)

    /** Lines carry the ad unit id beside the component. */
    fun forAdUnit(component: String, adUnitId: String): CloudXLogger = ComponentLogger("$component[$adUnitId]")

    fun d(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.DEBUG, tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.WARN, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.ERROR, tag, message, throwable)

    /**
     * LogcatHandler is called directly and is not in the list, so removeHandler cannot silence it,
     * and adding it as a handler would print each line twice.
     */
    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        LogcatHandler.log(level, tag, message, throwable)
        handlers.forEach { it.log(level, tag, message, throwable) }
    }

    /**
     * The tag is the component name, or "component[adUnitId]" from forAdUnit. For example,
     * "AdLifecycleTracker[abc]" appears in logcat as "CX:AdLifecycleTracker[abc]".
     */
    private class ComponentLogger(private val tag: String) : CloudXLogger {
        override fun v(message: String, throwable: Throwable?) = log(CloudXLogLevel.VERBOSE, tag, message, throwable)
        override fun d(message: String, throwable: Throwable?) = log(CloudXLogLevel.DEBUG, tag, message, throwable)
        override fun i(message: String, throwable: Throwable?) = log(CloudXLogLevel.INFO, tag, message, throwable)
        override fun w(message: String, throwable: Throwable?) = log(CloudXLogLevel.WARN, tag, message, throwable)
        override fun e(message: String, throwable: Throwable?) = log(CloudXLogLevel.ERROR, tag, message, throwable)
    }
}

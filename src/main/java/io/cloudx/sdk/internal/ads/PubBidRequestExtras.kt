/*
 * Keeps publisher key-value extras in a concurrent map and hands out copies, so a bid request sees
 * a fixed set while setters keep running.
 */
package io.cloudx.sdk.internal.ads

import java.util.concurrent.ConcurrentHashMap

/**
 * Extra bid request parameters a publisher set on an ad, safe to set and read from any thread.
 * Setting a key to null removes it.
 */
internal class PubBidRequestExtras {
    private val values = ConcurrentHashMap<String, Any>()

    operator fun set(key: String, value: Any?) {
        // Null is removed rather than stored, since ConcurrentHashMap rejects null values.
        if (value == null) values.remove(key) else values[key] = value
    }

    /** A copy of the current parameters, sent with the next bid request. */
    fun snapshot(): Map<String, Any> = HashMap(values)
}

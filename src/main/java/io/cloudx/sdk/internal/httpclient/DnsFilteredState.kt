package io.cloudx.sdk.internal.httpclient

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Thread-safe flag recording that a DNS-filtered answer was seen.
 */
class DnsFilteredState {
    private val filtered = AtomicBoolean(false)

    val isFiltered: Boolean get() = filtered.get()

    fun markFiltered() {
        filtered.set(true)
    }

    fun reset() {
        filtered.set(false)
    }

    /** Process-wide shared instance. */
    companion object {
        /**
         * One flag for the whole process; reset clears it for every user.
         */
        val shared = DnsFilteredState()
    }
}

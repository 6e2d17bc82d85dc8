/*
 * Stores one boot-start timestamp in private preferences. The quarantine counts as active only
 * while that value matches the current boot's start within ten seconds, so a reboot ends it
 * without any cleanup. Changing the wall clock shifts the computed start in the same way.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import kotlin.math.abs

/**
 * Remembers, until the device reboots, that the system resolver is quarantined: the init config
 * is then fetched through cache-bypass DNS first. The boot is told by its start time (wall clock
 * less uptime), which may drift by a few seconds between reads.
 */
internal class ResolverQuarantine(private val prefs: SharedPreferences) {
    /**
     * Example: a stored value of 1,000,000 against a computed 1,004,000 differs by 4,000 ms, so
     * the quarantine is still active. A later boot starts later by the previous uptime plus the
     * downtime.
     */
    val isActive: Boolean
        get() = prefs.contains(KEY_BOOT_START) &&
            abs(prefs.getLong(KEY_BOOT_START, 0L) - bootStartMs()) <= BOOT_START_TOLERANCE_MS

    fun activate() {
        prefs.edit().putLong(KEY_BOOT_START, bootStartMs()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_BOOT_START).apply()
    }

    private fun bootStartMs(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    companion object {
        private const val PREFS_NAME = "cloudx_resolver_quarantine"
        private const val KEY_BOOT_START = "boot_start_ms"
        private const val BOOT_START_TOLERANCE_MS = 10_000L

        fun create(context: Context): ResolverQuarantine =
            ResolverQuarantine(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}

/*
 * Keeps a flag in private shared preferences that requests test mode for a fetch. request() writes
 * true, peek() reads the flag without changing it, and consumeForFetch() reads it and then removes
 * the key, so a stored value is used only once. A missing key reads as null, which is different
 * from false. Read failures and failed commits are logged as warnings and not thrown.
 */
package io.cloudx.sdk.internal.debugger

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File

internal class DebuggerTestModeStore(private val prefs: SharedPreferences) {

    private val logger: CloudXLogger = CXLogger.forComponent("DebuggerTestModeStore")

    fun peek(): Boolean? = read()

    /**
     * The key is cleared only when a value exists; a stored false is also removed and returned as
     * false.
     */
    fun consumeForFetch(): Boolean? {
        val value = peek()
        if (value != null) {
            clear()
        }
        return value
    }

    fun request() {
        // commit() writes synchronously and returns whether the write succeeded, which lets the
        // failure be logged.
        if (!prefs.edit().putBoolean(KEY, true).commit()) {
            logger.w("Could not write $KEY")
        }
    }

    fun clear() {
        if (!prefs.edit().remove(KEY).commit()) {
            logger.w("Could not clear $KEY")
        }
    }

    private fun read(): Boolean? {
        return try {
            // contains() is checked first so that an absent key gives null and not the false
            // default.
            if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null
        } catch (error: Exception) {
            logger.w("Could not read $KEY", error)
            null
        }
    }

    companion object {
        private const val PREFS_NAME = "cloudx_debugger"
        private const val KEY = "force_test_mode"

        private val singleton = ContextSingleton { context: Context ->
            DebuggerTestModeStore(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
        }

        fun instance(context: Context): DebuggerTestModeStore {
            return singleton.get(context)
        }

        // Returns the store only if its prefs file already exists, so no file is created otherwise.
        internal fun instanceIfPresent(
            context: Context,
            instanceProvider: (Context) -> DebuggerTestModeStore = ::instance
        ): DebuggerTestModeStore? {
            val appContext = context.applicationContext
            val prefsFile = File(appContext.applicationInfo.dataDir, "shared_prefs/$PREFS_NAME.xml")
            return if (prefsFile.isFile) {
                instanceProvider(appContext)
            } else {
                null
            }
        }
    }
}

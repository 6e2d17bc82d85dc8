/*
 * Keeps the resolved User-Agent across launches in its own private preferences file. read gives
 * null until the first write.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context

/** Keeps the resolved User-Agent between runs. */
internal interface UserAgentStore {
    fun read(): String?

    fun write(userAgent: String)
}

/** [UserAgentStore] in the app's private preferences. */
internal class SharedPreferencesUserAgentStore(context: Context) : UserAgentStore {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY_USER_AGENT, null)

    override fun write(userAgent: String) {
        // apply() updates memory at once and writes to disk in the background, so a later read
        // sees the value, but a crash before the write can lose it.
        prefs.edit().putString(KEY_USER_AGENT, userAgent).apply()
    }

    private companion object {
        const val PREFS_NAME = "cloudx_user_agent"
        const val KEY_USER_AGENT = "user_agent"
    }
}

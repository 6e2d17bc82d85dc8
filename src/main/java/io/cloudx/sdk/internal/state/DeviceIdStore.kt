/*
 * Stores strings by key in a private SharedPreferences file; instance hands out the store held by
 * a ContextSingleton.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/** Device-scoped ids and signals kept across launches, in the SDK's own preferences file. */
class DeviceIdStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * apply writes to disk in the background, yet getString sees the new value at once.
     */
    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_device_ids"

        private val singleton = ContextSingleton(::DeviceIdStore)
        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}

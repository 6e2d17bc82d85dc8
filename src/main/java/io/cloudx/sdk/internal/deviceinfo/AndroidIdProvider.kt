package io.cloudx.sdk.internal.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import io.cloudx.sdk.internal.util.ContextSingleton

/** Reads the Android ID once (lazily) and returns the same value for the rest of the process. */
class AndroidIdProvider(private val context: Context) {

    @get:SuppressLint("HardwareIds")
    val androidId: String by lazy {
        // A null from the resolver becomes an empty string, so callers never see null; the lazy
        // delegate means the resolver is queried at most once per instance.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    companion object {
        private val singleton = ContextSingleton(::AndroidIdProvider)
        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}

package io.cloudx.sdk.internal.util

import android.content.Context

/**
 * One instance per process, created on first [get] from the application context.
 */
class ContextSingleton<T>(private val create: (Context) -> T) {
    @Volatile
    private var instance: T? = null

    fun get(context: Context): T =
        instance ?: synchronized(this) {
            instance ?: create(context.applicationContext ?: context).also { instance = it }
        }
}

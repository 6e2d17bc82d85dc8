/*
 * Double-checked lazy holder: the volatile pair is read first without locking, and only a miss
 * takes the lock, checks again and creates.
 */
package io.cloudx.sdk.internal.util

import android.content.Context

/**
 * One instance per application context (so one per process), created on first [get] from it.
 */
class ContextSingleton<T>(private val create: (Context) -> T) {
    @Volatile
    private var instance: Pair<Context, T>? = null

    fun get(context: Context): T {
        val appContext = context.applicationContext ?: context
        instance?.takeIf { it.first === appContext }?.let { return it.second }
        return synchronized(this) {
            // A different application context replaces the stored pair, so the older instance is
            // no longer returned.
            instance?.takeIf { it.first === appContext }?.second
                ?: create(appContext).also { instance = appContext to it }
        }
    }
}

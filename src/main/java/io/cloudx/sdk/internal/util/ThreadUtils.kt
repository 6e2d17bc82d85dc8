/*
 * Every scope gets its own fresh SupervisorJob, a dispatcher and a name, and the with*Context
 * helpers run a suspend block on IO or Main and return its value.
 */
package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Scopes and dispatchers of the SDK. Scopes are supervised, so one failed child doesn't cancel
 * its siblings.
 */
object ThreadUtils {
    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Lazy, so the Handler is built only on the first post from off the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun createScope(name: String, dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + CoroutineName(name))

    fun createMainScope(name: String): CoroutineScope = createScope(name, Dispatchers.Main)

    fun createIOScope(name: String): CoroutineScope = createScope(name, IODispatcher)

    /** Runs [block] now when on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs before runOnMain returns; on any other thread it runs
        // later, so callers can't count on its effects yet.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T = withContext(ThreadUtils.IODispatcher, block)

suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)

/*
 * Turns process-wide lifecycle callbacks into a cold Flow: each collector registers its own
 * observer on the main thread, events pass through a buffered channel, and the observer is removed
 * when collection stops.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Flow of process-level lifecycle events ([ProcessLifecycleOwner]).
 *
 * @return Cold [Flow] of events observed on the main thread.
 */
fun processLifecycleEvents(): Flow<Lifecycle.Event> =
    callbackFlow {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // trySend never blocks the callback; an event arriving while the buffer is full is not
        // delivered.
        val observer = LifecycleEventObserver { _, event -> trySend(event) }
        lifecycle.addObserver(observer)
        // Suspends until the collector cancels, so the observer stays registered exactly as long
        // as collection lasts.
        awaitClose { lifecycle.removeObserver(observer) }
    }
        .buffer(Channel.BUFFERED)
        .flowOn(Dispatchers.Main.immediate)

package io.cloudx.sdk.internal.debugger

import android.content.SharedPreferences
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Emits `Unit` whenever one of [keys] changes in [prefs], or when the preferences are cleared
 * (the listener then receives a null key). The listener is unregistered when the consumer's
 * collection ends.
 */
internal fun iabPreferenceChanges(prefs: SharedPreferences, keys: Set<String>): Flow<Unit> = callbackFlow {
    // trySend never suspends inside the callback; if the channel is full the signal is dropped,
    // and a null key means the preferences were cleared.
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in keys) trySend(Unit)
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // Keeps the flow open and unregisters the same listener instance on cancellation, so the
    // preferences do not keep a reference to it.
    awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}

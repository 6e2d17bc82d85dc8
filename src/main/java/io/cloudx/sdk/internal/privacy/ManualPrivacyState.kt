package io.cloudx.sdk.internal.privacy

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Process-lifetime manual privacy overrides; every change is published to [changes] and listeners.
internal object ManualPrivacyState {

    /**
     * Setting the same value still notifies, because the setter never compares old and new.
     */
    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    /**
     * One extra slot with DROP_OLDEST lets tryEmit never fail or suspend; bursts of changes
     * collapse, which is harmless because the payload is only Unit.
     */
    private val _changes = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    // Single-slot listener. Prefer [addOnChangedListener] so multiple
    // components can observe changes concurrently.
    @Volatile
    var onChanged: (() -> Unit)? = null

    // Multi-listener registry; mutated only under synchronized(onChangedListeners).
    private val onChangedListeners = mutableListOf<() -> Unit>()

    fun addOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            // Duplicate registrations are ignored, so a listener runs at most once per change.
            if (listener !in onChangedListeners) onChangedListeners.add(listener)
        }
    }

    fun removeOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            onChangedListeners.remove(listener)
        }
    }

    private fun notifyChanged() {
        _changes.tryEmit(Unit)
        // Listeners run synchronously on the thread that set the property.
        onChanged?.invoke()
        // Snapshot under the lock, then invoke outside it to avoid re-entrant deadlock if a
        // listener mutates the registry.
        val snapshot = synchronized(onChangedListeners) { onChangedListeners.toList() }
        snapshot.forEach { it.invoke() }
    }

    /**
     * Clears all listeners, then all overrides.
     */
    fun clear() {
        // Listeners are removed first so resetting the overrides below does not call them; the
        // flow still emits for each reset.
        onChanged = null
        synchronized(onChangedListeners) {
            onChangedListeners.clear()
        }
        hasUserConsent = null
        isDoNotSell = null
    }
}

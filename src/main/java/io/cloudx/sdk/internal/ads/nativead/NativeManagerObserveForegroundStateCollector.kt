package io.cloudx.sdk.internal.ads.nativead

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.FlowCollector

/**
 * Observes foreground state transitions for the loaded native ad and pauses/resumes
 * the autonomous TTL timer accordingly.
 */
internal class NativeManagerObserveForegroundStateCollector(
    private val manager: NativeManager,
    private val loadedAd: LoadedAd<NativeWrapper>,
) : FlowCollector<Lifecycle.Event> {
    override suspend fun emit(event: Lifecycle.Event) {
        // Only adjust the expiration timer for the currently held ad.
        if (manager.currentAd?.wrapper !== loadedAd.wrapper) return
        when (event) {
            Lifecycle.Event.ON_STOP -> manager.pauseExpirationTimer()
            Lifecycle.Event.ON_START -> {
                // A null deadline means the timer was cleared, e.g. after an impression, so it is
                // not re-armed; a live job means it is already running.
                if (manager.expirationJob == null && manager.expirationDeadline != null) {
                    manager.resumeExpirationTimer(loadedAd)
                }
            }
            else -> Unit
        }
    }
}

package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.delay

/**
 * Suspends for the time remaining until [deadline], then fires the expiration for [loadedAd].
 */
internal suspend fun scheduleExpiration(
    deadline: BidDeadline,
    manager: NativeManager,
    loadedAd: LoadedAd<NativeWrapper>,
) {
    // Recomputes the remaining time at call time, so resuming after a pause waits only what is
    // left of the deadline.
    delay(deadline.remainingMs())
    manager.fireExpired(loadedAd)
}

package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of per-placement [AdUnitCoordinator]s.
 */
internal object AdUnitCoordinators {

    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    // Shared coordinator for blank ad unit ids; it is never registered in the map.
    private val blankIdCoordinator: AdUnitCoordinator = AdUnitCoordinator("")

    /** Returns the placement's coordinator, creating and registering it on first use. */
    fun forAdUnit(adUnitId: String): AdUnitCoordinator {
        // Blank ids all share one coordinator, and clearAll never flushes it since it is absent
        // from the map.
        if (adUnitId.isBlank()) return blankIdCoordinator
        // A losing racer's new coordinator is discarded; putIfAbsent returns the registered one,
        // so every caller of one id shares a single instance.
        return coordinators[adUnitId]
            ?: AdUnitCoordinator(adUnitId).let { coordinators.putIfAbsent(adUnitId, it) ?: it }
    }

    fun flushAll(reason: String) {
        coordinators.values.forEach { it.flushUncommitted(reason) }
    }

    // Flushes uncommitted work that originated from the given activity.
    fun flushUncommittedForActivity(activity: Activity) {
        coordinators.values.forEach { it.flushUncommittedIfOriginatingActivity(activity) }
    }

    // Flushes every coordinator, then empties the registry.
    fun clearAll() {
        // Flushing before clear keeps pending uncommitted work from being dropped with its
        // coordinator.
        coordinators.values.forEach { it.flushUncommitted("deinitialize") }
        coordinators.clear()
    }
}

/*
 * Prefetches Google ads ahead of bids, with one slot per ad unit. A slot's loader stays in place
 * while its fill waits, so a non-null loader means either a load in flight or a fill held. Serving
 * clears the loader and starts the next load. Slot state and the paused and stopped flags change
 * only under one lock, and calls into loaders run after the lock is released. Callbacks name their
 * loader, so events from a loader the slot no longer holds are dropped.
 */
package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps one loaded fill ready per provisioned ad unit. Bid requests report the fills held
 * ([snapshotFills]); a won bid takes its fill out ([acquireForLoad]) and the unit starts loading the
 * next one. A failed load is retried with back-off unless the failure says the request is invalid.
 * Loads and callbacks run on [scope], which [shutdown] cancels.
 */
class GooglePrefetchWorker(
    placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
    private val scope: CoroutineScope,
    private val loaderFactory: (PlacementConfig) -> WaterfallAdLoader<*>,
) {
    private class Slot(val config: PlacementConfig) {
        var loader: WaterfallAdLoader<*>? = null
        var fill: Any? = null
        var cached: CachedFill? = null
        var failures = 0
        var retry: Job? = null
    }

    /**
     * If two placements share an id, associate keeps the last one. The map never changes after
     * construction, so lookups need no lock.
     */
    private val slots: Map<String, Slot> = placements.associate { it.adUnitId to Slot(it) }
    private val lock = Any()
    private var paused = false
    /**
     * Never cleared, so a shut-down worker stays stopped.
     */
    private var stopped = false

    fun start() {
        slots.values.forEach(::requestFill)
    }

    fun hasAdUnit(adUnitId: String): Boolean = adUnitId in slots

    /** The fills held for [format], oldest first. */
    fun snapshotFills(format: PlacementFormat): List<CachedFill> = synchronized(lock) {
        slots.values.mapNotNull { slot -> slot.cached?.takeIf { it.format == format } }.sortedBy { it.cachedAtMs }
    }

    /**
     * Hands out the fill held for [adUnitId] if it is a [type], detached from its loader, and starts
     * loading the next one; null when nothing usable is held.
     */
    fun <T : Any> acquireForLoad(adUnitId: String, type: Class<T>): T? {
        val slot = slots[adUnitId] ?: return null
        val (loader, fill) = synchronized(lock) {
            val fill = slot.fill
            // A fill of another type stays held. This return also leaves the synchronized block.
            if (fill == null || !type.isInstance(fill)) return null
            val loader = slot.loader
            // With loader cleared, late callbacks from this loader fail the identity check, and
            // requestFill may create a new loader.
            slot.loader = null
            slot.fill = null
            slot.cached = null
            loader to fill
        }
        loader?.detachForServe()
        requestFill(slot)
        return type.cast(fill)
    }

    fun pauseAll() {
        val loaders = synchronized(lock) {
            paused = true
            slots.values.mapNotNull { slot -> slot.retry?.cancel(); slot.retry = null; slot.loader }
        }
        loaders.forEach { it.pause() }
    }

    /** Resumes the loaders and restarts the units left without a fill or a load. */
    fun resumeAll() {
        val (loaders, idle) = synchronized(lock) {
            paused = false
            // Slots without a loader get a new load, such as failed units whose retry pauseAll
            // cancelled. The other slots are resumed.
            slots.values.mapNotNull { it.loader } to slots.values.filter { it.loader == null }
        }
        loaders.forEach { it.resume() }
        idle.forEach(::requestFill)
    }

    /** Stops all loading and releases the fills not handed out. */
    fun shutdown() {
        val loaders = synchronized(lock) {
            stopped = true
            slots.values.mapNotNull { slot ->
                slot.loader.also {
                    slot.loader = null
                    slot.fill = null
                    slot.cached = null
                }
            }
        }
        scope.cancel()
        // runCatching keeps one failing destroy from skipping the others.
        loaders.forEach { runCatching { it.destroy() } }
    }

    private fun requestFill(slot: Slot) {
        val loader = synchronized(lock) {
            // The factory runs under the lock so that two callers can't both create a loader for
            // one slot.
            if (stopped || paused || slot.loader != null) return
            loaderFactory(slot.config).also { slot.loader = it }
        }
        logger.d("[${slot.config.adUnitId}] prefetch ${slot.config.format} load")
        loader.load(SlotCallbacks(slot))
    }

    private inner class SlotCallbacks(private val slot: Slot) : AdLoadCallbacks<Any?> {
        override fun onLoaded(loader: WaterfallAdLoader<*>, ad: Any?, response: FillResponse?) {
            synchronized(lock) {
                // A loader handed out or replaced no longer owns the slot.
                if (slot.loader !== loader) return
                slot.fill = ad
                // A success resets the back-off to the base delay.
                slot.failures = 0
                slot.cached = CachedFill(slot.config.adUnitId, slot.config.format, System.currentTimeMillis(), response)
            }
            logger.d("[${slot.config.adUnitId}] prefetch ${slot.config.format} filled (${response?.adSourceName})")
        }

        override fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: FillResponse?) {
            val delayMs = synchronized(lock) {
                if (slot.loader !== loader) return
                slot.loader = null
                slot.failures++
                retryDelayMs(slot.failures)
            }
            // The failed loader is destroyed whether or not a retry follows.
            runCatching { loader.destroy() }
            // An invalid request leaves the slot with neither loader nor fill.
            if (kind == LoadErrorKind.Invalid) {
                logger.e("[${slot.config.adUnitId}] prefetch ${slot.config.format} load is invalid; not retrying")
                return
            }
            logger.d("[${slot.config.adUnitId}] prefetch ${slot.config.format} failed ($kind); retry in ${delayMs}ms")
            // After the delay, requestFill checks paused and stopped again. The scope.cancel in
            // shutdown ends a pending retry.
            val retry = scope.launch {
                delay(delayMs)
                requestFill(slot)
            }
            synchronized(lock) { slot.retry = retry }
        }
    }

    /**
     * The shift is capped so that long failure runs can't overflow. Failures 1, 2 and 3 give 5000,
     * 10000 and 20000 ms, and failure 7 gives 320000, which is capped to 300000.
     */
    private fun retryDelayMs(failures: Int): Long =
        (RETRY_BASE_MS shl (failures - 1).coerceAtMost(MAX_DOUBLINGS)).coerceAtMost(RETRY_MAX_MS)

    private companion object {
        const val RETRY_BASE_MS = 5_000L
        const val RETRY_MAX_MS = 300_000L
        const val MAX_DOUBLINGS = 6
    }
}

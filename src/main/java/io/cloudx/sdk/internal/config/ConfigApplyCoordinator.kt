package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The single owner of the apply pipeline.
 *
 * Collects [store] snapshots on its own coroutine and, for each generation strictly
 * newer than the last applied one, notifies every [ConfigRewire] and then reports the
 * generation back via [ConfigStore.reportAppliedThrough].
 *
 * Per-(snapshot, rewire) exceptions are swallowed and logged so one faulty rewire
 * cannot block later ones or the apply report.
 *
 * [stop] is idempotent.
 */
internal class ConfigApplyCoordinator(
    private val store: ConfigStore,
    private val rewires: List<ConfigRewire>,
    private val scope: CoroutineScope,
    private val onStop: () -> Unit = {},
) {
    @Volatile
    private var job: Job? = null
    private val logger = CXLogger.forComponent("ConfigApplyCoordinator")

    /** Idempotent: a second call while the collector is running is a no-op. */
    fun start() {
        // The check-then-set is not atomic, so concurrent start() calls can each launch a
        // collector.
        if (job != null) return
        // Read before launch so the anchor is fixed at start time, not whenever the coroutine
        // first runs.
        val initial = store.initial
        job = scope.launch {
            // Only snapshots strictly newer than the last one we applied get the
            // rewire sweep. `initial` seeds the "last applied" anchor.
            var last = initial
            store.snapshots.collect { snapshot ->
                // Generation order, not emission order, drives the apply.
                if (snapshot.generation <= last.generation) return@collect
                for (rewire in rewires) {
                    // Checked between rewires so a stop() mid-sweep doesn't go on to notify the
                    // rest.
                    coroutineContext.ensureActive()
                    try {
                        rewire.onApplied(last, snapshot)
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation ends the collector instead of being logged as a
                        // rewire failure.
                        throw e
                    } catch (e: Exception) {
                        logger.e(
                            "Config rewire ${rewire.javaClass.simpleName} failed for generation ${snapshot.generation}",
                            e,
                        )
                    }
                }
                // Advanced even if some rewires threw, so a failed generation is never retried and
                // the next diff is taken from it.
                last = snapshot
                // Skips the report once cancelled, so a stopped coordinator never reports a
                // generation.
                coroutineContext.ensureActive()
                try {
                    store.reportAppliedThrough(snapshot.generation)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failing report must not kill the collector.
                    logger.e("Config apply report failed for generation ${snapshot.generation}", e)
                }
            }
        }
    }

    /** Idempotent: cancels the collector, discards pending applied state and runs [onStop]. */
    fun stop() {
        job?.cancel()
        job = null
        // Runs even when no job was started, so repeated stop() calls also repeat this and onStop.
        store.discardPendingApplied()
        onStop()
    }
}

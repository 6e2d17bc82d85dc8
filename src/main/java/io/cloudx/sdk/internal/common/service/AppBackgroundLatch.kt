package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide record of whether the app has been out of the foreground since a recorded point.
 *
 * Observes `ProcessLifecycleOwner`, which reports *process* visibility (aggregated across all
 * activities). A mark is `(backgrounded at mark time, cumulative stop count, known)`; comparing it
 * later with the current stop count shows whether the process left the foreground in between, even
 * if it has already returned.
 *
 * Defaults to not known until [install] reads a concrete lifecycle state (or, when the lifecycle is
 * still `INITIALIZED`, until the first event arrives); while not known, [foregroundedSince] is `null`.
 */
internal object AppBackgroundLatch {

    private val logger = CXLogger.forComponent("AppBackgroundLatch")

    private val registered = AtomicBoolean(false)

    /** True when [backgrounded] is meaningful — a concrete lifecycle state or event has been seen. */
    private val known = AtomicBoolean(false)

    /**
     * Set when [install] reads a `currentState` of `INITIALIZED`, i.e. the process lifecycle is not
     * attached yet and the app state is unknown. Cleared by the first event the observer receives,
     * which marks the latch known (starting from backgrounded) before applying that event.
     */
    private val awaitingAttach = AtomicBoolean(false)

    /** True while the app is (or was last known to be) backgrounded. Set on `ON_STOP`, cleared on
     *  `ON_START`. Only meaningful when [known]. */
    @Volatile
    private var backgrounded = false

    /**
     * Monotonically increasing count of process `ON_STOP` events. Captured per mark so a later
     * `ON_STOP` can prove "the process left the foreground at least once" even when [backgrounded]
     * has already returned to `false`.
     */
    private val stops = AtomicLong(0L)

    /**
     * Registers the process-lifecycle observer. Failures (e.g. `ProcessLifecycleOwner` unavailable)
     * are logged and swallowed, leaving the latch not known so [foregroundedSince] reports `null`.
     */
    fun install() {
        // Any throwable from the lookup or the inner install is logged here rather than propagated
        // to the caller.
        runCatching { install(ProcessLifecycleOwner.get().lifecycle) }
            .onFailure { e ->
                logger.w("Could not observe the process lifecycle: ${e.message}")
            }
    }

    /**
     * Observer registrar: records the baseline foreground state and registers an observer that tracks
     * `ON_STOP`/`ON_START`. Runs only once; on failure the registration is undone so a later call can
     * retry. Called from [install] with the process lifecycle; also usable with any [Lifecycle].
     */
    internal fun install(lifecycle: Lifecycle) {
        // Only the first caller proceeds; concurrent or repeated calls return without registering
        // a second observer.
        if (!registered.compareAndSet(false, true)) return
        runCatching {
            // Read the current state first so a host that created without foregrounding starts out
            // backgrounded.
            val state = lifecycle.currentState
            if (state == Lifecycle.State.INITIALIZED) {
                // Process lifecycle not attached yet: app state is unknown. Defer; the latch is not
                // known until an event attaches (see [awaitingAttach]).
                awaitingAttach.set(true)
                logger.d("Process lifecycle is not attached yet; appForegrounded waits for it")
            } else {
                // Known: STARTED means foreground; CREATED means not-yet-foreground (backgrounded). The
                // observer below tracks ON_STOP/ON_START from here.
                backgrounded = !state.isAtLeast(Lifecycle.State.STARTED)
                known.set(true)
            }
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                // Resolve a deferred unknown before applying the event.
                if (awaitingAttach.compareAndSet(true, false)) {
                    // The first event is applied right after this, so an ON_START here ends with
                    // backgrounded false, while any other event leaves the latch known and
                    // backgrounded.
                    backgrounded = true   // attached while backgrounded until an event proves foreground
                    known.set(true)
                }
                onLifecycleEvent(event)
            })
        }.onFailure { e ->
            // Observer or read failed *after* [registered] was swung -> reset the state so the latch
            // reads as not known and a later install can retry.
            awaitingAttach.set(false)
            known.set(false)
            // Cleared last, after known and awaitingAttach, so a retry cannot pass the guard while
            // the old failure state is still being undone.
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${e.message}")
        }
    }

    /**
     * Pure event -> state transition, extracted from the [install] observer. Each
     * [ON_STOP][Lifecycle.Event.ON_STOP] marks the process backgrounded and bumps [stops]; each
     * [ON_START][Lifecycle.Event.ON_START] returns it to the foreground. Other events leave the
     * state untouched.
     */
    internal fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                backgrounded = true
                // Incremented on every stop, including repeated stops without an intervening
                // start, so any mark taken before this one no longer matches.
                stops.incrementAndGet()
            }
            Lifecycle.Event.ON_START -> backgrounded = false
            else -> {}
        }
    }

    /**
     * Snapshots "was the app out of the foreground when this was taken?" plus the current stop
     * count and whether the latch is known. The fields are read separately (not under one lock);
     * [stops] is read before [backgrounded], so an `ON_STOP` landing between the reads shows up as
     * a backgrounded mark rather than being lost.
     */
    fun mark(): BackgroundMark =
        BackgroundMark(
            stops = stops.get(),
            backgrounded = backgrounded,
            known = known.get(),
        )

    /**
     * `true` if the app was in the foreground when [mark] was taken and has not been backgrounded
     * since (detected by the [stops] count); `null` when the mark is not [BackgroundMark.known].
     */
    fun foregroundedSince(mark: BackgroundMark): Boolean? {
        // A mark taken before the latch was known stays unknown forever, even if the latch becomes
        // known later.
        if (!mark.known) return null
        // A stop count that moved since the mark means at least one ON_STOP happened, even if
        // ON_START has since cleared backgrounded; e.g. mark stops=3, now 4 gives false.
        return !mark.backgrounded && stops.get() == mark.stops
    }

    /**
     * Test-only reset of all process-wide state. [registered] is set to [installed] so a test can mirror
     * the success path ([installed] = true — [foregroundedSince] becomes definite for a recorded mark) or
     * the fail-safe path ([installed] = false — [foregroundedSince] stays `null`).
     */
    internal fun resetForTest(installed: Boolean = true) {
        backgrounded = false
        stops.set(0L)
        // With installed=false a later install call registers again; with true, install returns
        // early.
        registered.set(installed)
        known.set(installed)
        awaitingAttach.set(false)
    }
}

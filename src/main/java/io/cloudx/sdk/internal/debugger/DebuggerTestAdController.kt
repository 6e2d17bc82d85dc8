package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks the lifecycle of a test ad loaded and shown from the debugger.
 *
 * Also keeps a capped, newest-first timeline of what the ad is doing (load → display →
 * interactions → hide). Observers read the current state from [status].
 */
class DebuggerTestAdController(
    private val uptimeMillis: () -> Long,
) {

    /** Lifecycle position of the test ad. */
    enum class Phase { Idle, Loading, Loaded, Showing }

    /** Outcome of the most recent load: what filled it, or why it failed. */
    sealed class LoadResult {
        /** Ad loaded; carries the filling network and the load latency. */
        data class Filled(
            val networkName: String,
            val networkPlacement: String?,
            val revenue: Double,
            val latencyMs: Long?,
        ) : LoadResult()

        /** Load failed with the given error. */
        data class Failed(
            val error: CloudXError,
            val latencyMs: Long?,
        ) : LoadResult()
    }

    /**
     * Snapshot published to observers; every change goes through copy, so each emission is a new
     * value.
     */
    data class Status(
        val phase: Phase = Phase.Idle,
        val result: LoadResult? = null,
        /** Whether the loaded ad is waiting to be shown; cleared once the show is requested. */
        val awaitsShow: Boolean = false,
        /** Newest-first timeline, capped at MAX_EVENTS. */
        val events: List<String> = emptyList(),
    ) {
        /** Idle (including after a failure) or a finished load that isn't waiting to be shown leaves the ad free to load. */
        val canLoad: Boolean
            get() = when (phase) {
                Phase.Idle -> true
                // A Loaded ad that was told not to await a show counts as finished, so a new load
                // may replace it.
                Phase.Loaded -> !awaitsShow
                Phase.Loading, Phase.Showing -> false
            }

        /**
         * Show is allowed only once per load, because onShowRequested clears awaitsShow.
         */
        val canShow: Boolean
            get() = phase == Phase.Loaded && awaitsShow
    }

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private var loadStartedAt: Long? = null

    /** Starts a load when allowed; it supersedes any previous ad, so the previous result is wiped. */
    fun onLoadRequested(): Boolean {
        if (!_status.value.canLoad) return false
        loadStartedAt = uptimeMillis()
        // The events list is kept across loads, so the timeline spans several ads; only reset()
        // clears it.
        _status.update { it.copy(phase = Phase.Loading, result = null, awaitsShow = false) }
        return true
    }

    fun onLoaded(ad: CloudXAd, awaitsShow: Boolean) {
        // Latency is null when no load start was recorded, for example after reset(); the event
        // text then omits the " in N ms" part.
        val latency = loadStartedAt?.let { uptimeMillis() - it }
        loadStartedAt = null
        _status.update {
            it.copy(
                phase = Phase.Loaded,
                result = LoadResult.Filled(
                    networkName = ad.networkName,
                    networkPlacement = ad.networkPlacement,
                    revenue = ad.revenue,
                    latencyMs = latency,
                ),
                awaitsShow = awaitsShow,
                events = it.events.prepend(
                    "Loaded from ${ad.networkName}" + (latency?.let { ms -> " in $ms ms" } ?: "")
                ),
            )
        }
    }

    fun onLoadFailed(error: CloudXError) {
        val latency = loadStartedAt?.let { uptimeMillis() - it }
        loadStartedAt = null
        _status.update {
            it.copy(
                phase = Phase.Idle,
                result = LoadResult.Failed(error, latency),
                awaitsShow = false,
                events = it.events.prepend("Load failed: ${error.code.name}"),
            )
        }
    }

    /** No-op unless a loaded ad is waiting to be shown. */
    fun onShowRequested(): Boolean {
        // The check and the update are separate steps, so callers are expected to invoke this from
        // one thread.
        if (!_status.value.canShow) return false
        _status.update {
            it.copy(phase = Phase.Showing, awaitsShow = false, events = it.events.prepend("Show requested"))
        }
        return true
    }

    fun onDisplayed() {
        event("Displayed")
    }

    fun onDisplayFailed(error: CloudXError) {
        _status.update {
            // A failed display goes back to Idle but keeps the Filled result, so the last load
            // stays visible.
            it.copy(phase = Phase.Idle, events = it.events.prepend("Display failed: ${error.code.name}"))
        }
    }

    /** Hiding always returns to Idle. */
    fun onHidden() {
        _status.update { it.copy(phase = Phase.Idle, events = it.events.prepend("Hidden")) }
    }

    fun onClicked() {
        event("Clicked")
    }

    fun onExpanded() {
        event("Expanded")
    }

    fun onCollapsed() {
        event("Collapsed")
    }

    fun onRewarded(reward: CloudXReward) {
        event("Rewarded ${reward.amount} ${reward.label}")
    }

    fun onExpired() {
        event("Expired")
    }

    /**
     * Clearing the start time stops a later onLoaded from reporting latency against a load made
     * before the reset.
     */
    fun reset() {
        loadStartedAt = null
        _status.value = Status()
    }

    private fun event(message: String) {
        _status.update { it.copy(events = it.events.prepend(message)) }
    }

    /**
     * New entries go first, and take() drops the oldest past MAX_EVENTS; with 10 entries, one more
     * yields the newest 10 and the earliest falls off.
     */
    private fun List<String>.prepend(message: String): List<String> = (listOf(message) + this).take(MAX_EVENTS)

    companion object {
        const val MAX_EVENTS = 10
    }
}

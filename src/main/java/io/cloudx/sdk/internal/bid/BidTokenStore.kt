package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores and consumes prefetched ad-network bid extras for pull networks.
 *
 * ## Keying rules
 *
 *  - [AdNetwork] is always part of the key.
 *  - The ad unit id is part of the key only when the network's scope is placement scoped.
 *  - The [CloudXAdFormat] name is part of the key only when the network's scope is format scoped.
 *
 * Supports two read paths:
 *   - [takeWithState] - consume; removes the entry whenever one existed and returns Fresh/Stale/Miss,
 *     with extras only when Fresh. [take] is the Bundle-only convenience wrapper.
 *   - [peekState]/[hasFresh] - non-removal observers.
 *
 * Freshness is measured against the per-network `maxAgeMsFor` unless a caller passes its own cap.
 */
class BidTokenStore(
    private val maxAgeMsFor: (AdNetwork) -> Long,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val copyExtras: (Bundle) -> Bundle = { Bundle(it) },
) {

    // Null adUnitId or adFormat means that field is not part of the scope, so different ad units
    // or formats share one entry.
    private data class Key(val network: AdNetwork, val adUnitId: String?, val adFormat: String?)
    private class Entry(val extras: Bundle, val collectedAtMs: Long)

    // Concurrent map so put, take and peek may run from different threads without external
    // locking.
    private val entries = ConcurrentHashMap<Key, Entry>()

    /**
     * Store a copy of [extras] for later consumption.
     */
    fun put(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        extras: Bundle,
    ) {
        /**
         * Overwrites any earlier entry for the same scoped key and restarts its age from now.
         */
        entries[keyFor(network, adUnitId, adFormat)] = Entry(
            extras = copyExtras(extras),
            collectedAtMs = timeProvider.elapsedRealtime(),
        )
    }

    /** Removes and returns the entry for the requested scope together with its lookup state. */
    fun takeWithState(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat, maxAgeMs: Long? = null): Taken {
        // Removal happens before the freshness check, so a stale entry is also discarded and a
        // second take returns MISS.
        val entry = entries.remove(keyFor(network, adUnitId, adFormat))
            ?: return Taken(State.MISS, extras = null)
        if (!isFresh(entry, network, maxAgeMs)) return Taken(State.STALE, extras = null)
        return Taken(State.FRESH, entry.extras)
    }

    /**
     * Removes the scoped entry and returns its extras only when it was still fresh, otherwise null.
     */
    fun take(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Bundle? =
        takeWithState(network, adUnitId, adFormat).extras

    /** Checks whether a scoped entry is fresh without consuming it. */
    fun hasFresh(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Boolean {
        // Uses only the per-network limit; there is no caller cap here, unlike takeWithState.
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return false
        return isFresh(entry, network)
    }

    /**
     * Non-removal read-out for the same scoped key.
     *
     * `FRESH` => token exists and younger than its TTL.
     * `STALE` => token exists but its collection timestamp is too old.
     * `MISS`  => nothing stored.
     */
    fun peekState(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): State {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return State.MISS
        return if (isFresh(entry, network)) State.FRESH else State.STALE
    }

    /** Freshness state observed while reading a stored bid entry. */
    enum class State { FRESH, STALE, MISS }
    /** State plus extras for state-aware consume flows. */
    data class Taken(val state: State, val extras: Bundle?)

    // Age is strict less-than: with a limit of 60000 ms, an entry read exactly 60000 ms after
    // collection is stale. Uses elapsed realtime, so wall-clock changes do not affect age.
    private fun isFresh(entry: Entry, network: AdNetwork, maxAgeMs: Long? = null): Boolean =
        (timeProvider.elapsedRealtime() - entry.collectedAtMs) < (maxAgeMs ?: maxAgeMsFor(network))

    // Build the internal key, omitting scope fields the network does not declare:
    //  placementScoped -> key by adUnitId.
    //  formatScoped    -> key by adFormat name.
    private fun keyFor(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Key {
        /**
         * Scope is looked up on every call, so put and take for the same network always build the
         * key the same way.
         */
        val scope = bidTokenScope(network)
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
            adFormat = adFormat.name.takeIf { scope.isFormatScoped },
        )
    }
}

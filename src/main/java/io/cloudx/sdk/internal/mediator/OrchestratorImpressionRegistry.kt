/*
 * Keeps recent orchestrator attempts per normalized platform and ad-unit key, then matches later
 * mediator callbacks back to one of them. `record` appends to a per-key deque that is trimmed to
 * the cap, and `update` swaps the fingerprint of an entry found by auction id. `pop` asks `select`
 * for the best match and removes it, while `forget` purges an auction id under every key. All map
 * and deque access runs under one lock, and deques that become empty are removed, so the map only
 * holds keys with pending entries.
 */
package io.cloudx.sdk.internal.mediator

/**
 * Remembers which orchestrator attempt selected an ad, keyed by platform and mediator
 * ad unit, so that later callbacks carrying a [MediatorAdFingerprint] can be matched
 * back to that attempt. At most [MAX_PENDING_PER_UNIT] selections are kept per unit;
 * the oldest are dropped first.
 */
internal class OrchestratorImpressionRegistry {

    private data class Key(val platform: String, val mediatorAdUnitId: String)

    private data class Pending(
        val attempt: OrchestratorAttemptIdentity,
        val fingerprint: MediatorAdFingerprint,
    )

    private val lock = Any()
    private val selections = HashMap<Key, ArrayDeque<Pending>>()

    fun record(
        platform: String,
        mediatorAdUnitId: String?,
        attempt: OrchestratorAttemptIdentity,
        fingerprint: MediatorAdFingerprint,
    ) {
        /**
         * A blank platform or a null or blank ad unit gives no key, so nothing is recorded.
         */
        val key = key(platform, mediatorAdUnitId) ?: return
        synchronized(lock) {
            val queue = selections.getOrPut(key) { ArrayDeque() }
            queue.addLast(Pending(attempt, fingerprint))
            // Eviction is from the front: with 8 entries held, a ninth add drops the oldest one.
            while (queue.size > MAX_PENDING_PER_UNIT) {
                queue.removeFirst()
            }
        }
    }

    fun pop(
        platform: String,
        mediatorAdUnitId: String?,
        fingerprint: MediatorAdFingerprint,
    ): OrchestratorAttemptIdentity? {
        val key = key(platform, mediatorAdUnitId) ?: return null
        synchronized(lock) {
            val queue = selections[key] ?: return null
            val match = select(queue, fingerprint) ?: return null
            queue.remove(match)
            // Dropping the emptied deque keeps the map free of dead keys, matching what `forget`
            // does.
            if (queue.isEmpty()) {
                selections.remove(key)
            }
            return match.attempt
        }
    }

    fun update(
        platform: String,
        mediatorAdUnitId: String?,
        auctionId: String,
        fingerprint: MediatorAdFingerprint,
    ) {
        val key = key(platform, mediatorAdUnitId) ?: return
        synchronized(lock) {
            val queue = selections[key] ?: return
            // Only the first, oldest entry with this auction id gets the new fingerprint; if none
            // matches, the queue is left as it was.
            val index = queue.indexOfFirst { it.attempt.auctionId == auctionId }
            if (index >= 0) {
                val pending = queue[index]
                queue[index] = pending.copy(fingerprint = fingerprint)
            }
        }
    }

    fun forget(auctionId: String) {
        synchronized(lock) {
            val iterator = selections.iterator()
            while (iterator.hasNext()) {
                val queue = iterator.next().value
                // Entries are purged under every key, since the auction id is not tied to one
                // platform or unit.
                queue.removeAll { it.attempt.auctionId == auctionId }
                if (queue.isEmpty()) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * A field contradicts only when both sides are non-blank and differ after trimming, so a value
     * missing on either side never excludes an entry.
     */
    private fun MediatorAdFingerprint.contradicts(event: MediatorAdFingerprint): Boolean =
        differs(creativeId, event.creativeId) ||
            differs(networkPlacement, event.networkPlacement)

    /**
     * Counts the fields, 0 to 2, where the stored value is non-blank and equals the event's value
     * after trimming.
     */
    private fun MediatorAdFingerprint.matchCount(event: MediatorAdFingerprint): Int =
        listOf(
            creativeId to event.creativeId,
            networkPlacement to event.networkPlacement,
        ).count { (mine, theirs) -> mine != null && mine.isNotBlank() && mine.trim() == theirs?.trim() }

    private fun differs(mine: String?, theirs: String?): Boolean =
        mine != null && mine.isNotBlank() &&
            theirs != null && theirs.isNotBlank() &&
            mine.trim() != theirs.trim()

    private fun select(queue: List<Pending>, event: MediatorAdFingerprint): Pending? {
        // An exact mediation auction id match wins outright, and the newest such entry is taken; a
        // blank event id skips this step.
        event.mediationAuctionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { eventAuctionId ->
                queue.lastOrNull { pending ->
                    pending.fingerprint.mediationAuctionId?.trim() == eventAuctionId
                }?.let { return it }
            }

        // As a fallback, entries that conflict on auction id, creative or placement are dropped,
        // and the highest match count wins. Ties go to the later index: survivors at indexes 0 and
        // 3 that each match one field yield index 3. No survivors gives null.
        return queue
            .filterNot { pending ->
                differs(pending.fingerprint.mediationAuctionId, event.mediationAuctionId)
            }
            .filterNot { pending -> pending.fingerprint.contradicts(event) }
            .maxWithOrNull(
                compareBy<Pending> { pending -> pending.fingerprint.matchCount(event) }
                    .thenBy { pending -> queue.indexOf(pending) },
            )
    }

    private fun key(platform: String, mediatorAdUnitId: String?): Key? {
        // The platform is lowercased, so "AdMob " and "admob" share a key, while the ad unit is
        // only trimmed and keeps its case.
        val normalizedPlatform = platform.trim().lowercase().takeIf(String::isNotEmpty) ?: return null
        val normalizedAdUnit = mediatorAdUnitId?.trim()?.takeIf(String::isNotEmpty) ?: return null
        return Key(normalizedPlatform, normalizedAdUnit)
    }

    private companion object {
        const val MAX_PENDING_PER_UNIT = 8
    }
}

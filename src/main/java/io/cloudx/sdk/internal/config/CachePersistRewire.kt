package io.cloudx.sdk.internal.config

/**
 * Rewire that persists applied config snapshots.
 *
 * [persist] is invoked with the [current] snapshot only when it was applied from an auction
 * envelope.
 */
internal class CachePersistRewire(
    private val persist: (ConfigSnapshot) -> Unit,
) : ConfigRewire {

    /**
     * Snapshots from any other source are never persisted by this rewire; previous is ignored.
     */
    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        if (current.source == ApplySource.AuctionEnvelope) {
            persist.invoke(current)
        }
    }
}

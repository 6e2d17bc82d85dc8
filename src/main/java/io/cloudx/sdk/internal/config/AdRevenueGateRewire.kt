package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher

/**
 * Bridges config apply events to the bidder-keyed `sendAdRevenue`
 * suppression set on [io.cloudx.sdk.internal.connector.AdRevenueDispatcher].
 *
 *  - Every connector-disabled bidder of the applied config is put into the set.
 *  - Every bidder seen in an earlier config but missing from the applied one
 *    is put into the set as well.
 *
 * This rewire does not gate anything itself — it only pushes the set
 * downstream, and only when it differs from the set derived for the
 * previous config.
 */
internal class AdRevenueGateRewire(
    private val setDisabled: (Set<AdNetwork>) -> Unit = AdRevenueDispatcher::setConnectorDisabledBidders,
) : ConfigRewire {

    /**
     * Every bidder ever recorded across applied configs; never shrinks, so a bidder dropped from
     * config stays suppressed until it reappears.
     */
    private val seen = mutableSetOf<AdNetwork>()

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        val newDisabled: Set<AdNetwork>
        synchronized(seen) {
            // Set that was derived for the previous config, computed before
            // the bidders of either config are recorded as seen.
            val previousConnectFalse = previous.config.connectorDisabledBidders()
            // Known bidders absent from the previous config, taken before this apply records
            // anything, so this rebuilds the set pushed last time.
            val removed = seen - previous.config.bidders.keys
            seen.addAll(previous.config.bidders.keys)
            seen.addAll(current.config.bidders.keys)
            val nowConnectFalse = current.config.connectorDisabledBidders()

            // Connector-disabled bidders plus every known bidder that the
            // current config no longer contains.
            newDisabled = nowConnectFalse + (seen - current.config.bidders.keys)
            // Filter out unchanged states so we don't fire spurious callbacks
            // on steady-state rewires.
            if (newDisabled == previousConnectFalse + removed) {
                return
            }
        }
        // Called outside the lock so the callback never runs while holding seen.
        setDisabled(newDisabled)
    }
}

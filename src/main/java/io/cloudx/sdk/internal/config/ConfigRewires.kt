/*
 * Returns the network keys of bidders whose connectorRevenueEnabled flag is false.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork

/** Bidders with connector revenue disabled. */
internal fun Config.connectorDisabledBidders(): Set<AdNetwork> {
    return bidders
        .filterValues { !it.connectorRevenueEnabled }
        .keys
}

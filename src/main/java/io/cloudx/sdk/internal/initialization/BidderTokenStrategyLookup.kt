/*
 * Wraps a BidderConfigReader as an (AdNetwork) -> TokenStrategy function value.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.TokenStrategy

/** Looks up a bidder's [TokenStrategy] through [BidderConfigReader.tokenStrategy]. */
internal class BidderTokenStrategyLookup(private val reader: BidderConfigReader) :
    (AdNetwork) -> TokenStrategy {
    /**
     * Calling the instance passes the network through and returns the reader's answer as is.
     */
    override fun invoke(network: AdNetwork) = reader.tokenStrategy(network)
}

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/** Looks up a bidder's token max age through [BidderConfigReader.tokenMaxAgeMs]. */
internal class BidderTokenMaxAgeLookup(private val reader: BidderConfigReader) :
    (AdNetwork) -> Long {
    /**
     * The value is in milliseconds, as the reader's name states.
     */
    override fun invoke(network: AdNetwork) = reader.tokenMaxAgeMs(network)
}

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/** Tells whether a bidder is configured, through [BidderConfigReader.isConfigured]. */
internal class BidderConfiguredCheck(private val reader: BidderConfigReader) :
    (AdNetwork) -> Boolean {
    /**
     * The answer comes straight from the reader, with no caching here.
     */
    override fun invoke(network: AdNetwork) = reader.isConfigured(network)
}

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/** Looks up a bidder's extras timeout through [BidderConfigReader.extrasTimeoutMs]. */
internal class BidderExtrasTimeoutLookup(private val reader: BidderConfigReader) :
    (AdNetwork) -> Long {
    /**
     * The value is in milliseconds and is read on every call.
     */
    override fun invoke(network: AdNetwork) = reader.extrasTimeoutMs(network)
}

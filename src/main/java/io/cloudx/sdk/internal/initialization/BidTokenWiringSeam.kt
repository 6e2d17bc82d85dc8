/*
 * A shared holder whose two fields are set by init and read by the bid-token collection that is
 * already running. @Volatile makes each write visible across threads. providers start empty and
 * collector starts null.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector

/**
 * Joins the bid-token collection started before init completes to the pieces init builds later:
 * the adapters' extras providers once their factories resolve, and the collector once built.
 */
internal class BidTokenWiringSeam {
    @Volatile
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()

    @Volatile
    var collector: AdapterBidRequestExtrasCollector? = null
}

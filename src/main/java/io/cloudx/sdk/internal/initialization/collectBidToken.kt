package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Dispatches a token collection to the adapter's bid-request-extras provider and the seam's collector.
 * Not wired (either the provider or the collector is null) → [CloudXErrorCode.ADAPTER_NOT_INITIALIZED].
 */
internal suspend fun collectBidToken(
    seam: BidTokenWiringSeam,
    network: AdNetwork,
    format: CloudXAdFormat,
    adUnitId: String,
): CXResult<Bundle> {
    val provider = seam.providers[network]
    val collector = seam.collector
    // Both pieces must be present; if either is missing, the call fails rather than suspending
    // until wiring completes.
    if (provider == null || collector == null) {
        return CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure("Bid token collection not wired yet for $network")
    }
    // The last argument is always null here.
    return collector.collectOne(network, provider, adUnitId, format, null)
}

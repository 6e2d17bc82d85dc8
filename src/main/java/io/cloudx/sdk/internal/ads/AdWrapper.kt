package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

/**
 * Public contract for all internal ad wrappers.
 */
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {
    /**
     * Called with default params when none are given; failure is reported through CXResult rather
     * than thrown.
     */
    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): CXResult<CloudXAd>

    /**
     * `true` once the wrapper has started its network request. Defaults to `false`.
     */
    val didStartNetworkRequest: Boolean get() = false

    /**
     * Ad-quality request associated with this wrapper's auction, if any.
     */
    var adQualityRequest: CloudXAdQualityRequest?

    /**
     * Callback used to revoke ad-quality requests for a given line item.
     */
    var adQualityRevoker: ((lineItemId: String) -> Unit)?
}

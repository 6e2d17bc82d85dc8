/*
 * Carries a serialized bid request body with the token slots it emptied and any adaptive banner
 * request.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest

internal data class BidRequestPayload(
    val bodyJson: String,
    val emptiedTokenSlots: Set<BidTokenRefillTarget> = emptySet(),
    val adaptiveRequest: AdaptiveBannerRequest? = null,
)

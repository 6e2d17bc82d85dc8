/*
 * Carries one loaded ad, its adapter and its auction data to an ad-quality check, with revoke as a
 * callback taking an optional reason.
 */
package io.cloudx.sdk

class CloudXAdQualityRequest(
    val adObject: Any,
    val adapter: Any,
    val adFormat: CloudXAdFormat,
    val adUnitId: String,
    val adUnitName: String,
    val placementName: String?,
    val networkPlacement: String?,
    val adNetwork: String,
    val bidId: String,
    val auctionId: String,
    val price: Double,
    val creativeId: String?,
    val networkCreativeId: String?,
    val bidPayload: String?,
    val revoke: (reason: String?) -> Unit,
)

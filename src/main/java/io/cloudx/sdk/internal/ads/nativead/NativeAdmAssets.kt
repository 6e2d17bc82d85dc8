package io.cloudx.sdk.internal.ads.nativead

/**
 * The assets of a CloudX native bid's markup; a missing asset is null.
 */
data class NativeAdmAssets(
    val title: String?,
    val body: String?,
    val mainImageUrl: String?,
    val callToAction: String?,
    /** Where a click on the ad leads. */
    val clickUrl: String?,
)

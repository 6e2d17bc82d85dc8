package io.cloudx.sdk.internal.renderer.omid

/**
 * What an OMID session reports about its creative: the bid id as custom reference data, and the
 * advertiser page as content URL.
 */
data class OmidCreativeInfo(
    val bidId: String?,
    val contentUrl: String?,
)

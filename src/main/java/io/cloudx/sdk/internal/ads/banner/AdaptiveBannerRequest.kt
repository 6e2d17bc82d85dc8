package io.cloudx.sdk.internal.ads.banner

import org.json.JSONObject

/** The size, in dp, an adaptive banner asks the auction to fill. */
internal data class AdaptiveBannerRequest(
    val width: Int,
    val height: Int,
) {
    /** The bid request's `load.adaptive` block. */
    fun toJson(): JSONObject = JSONObject()
        .put("w", width)
        .put("h", height)
}

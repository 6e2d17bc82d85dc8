package io.cloudx.sdk.internal.bid

/**
 * Every field is nullable, so a tile may carry nothing; callers check isRenderable before drawing
 * it. The three tracking URLs default to null.
 */
data class DoubleEndCardConfig(
    val appIconUrl: String?,
    val appName: String?,
    val ctaText: String?,
    val clickThrough: String?,
    val impLink: String? = null,
    val clickTracking: String? = null,
    val skipEvent: String? = null,
) {
    /** True iff the tile has something to show: a name, an icon, or a CTA text together with
     *  its click-through URL. */
    fun isRenderable(): Boolean =
        appName != null || appIconUrl != null || (ctaText != null && clickThrough != null)
}

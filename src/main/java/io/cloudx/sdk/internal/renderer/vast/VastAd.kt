/*
 * Plain data that a parsed VAST ad is reduced to and that the renderers read: tracking URL lists,
 * video renditions, the click-through, per-event tracking URLs and companions. It also holds the
 * tracking event names shared with the player page.
 */
package io.cloudx.sdk.internal.renderer.vast

/** The parts of a VAST InLine ad the renderer plays: one linear video and its companions. */
internal data class VastAd(
    val impressionUrls: List<String>,
    val errorUrls: List<String>,
    val mediaFiles: List<VastMediaFile>,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
    val companions: List<VastCompanion>,
)

/** A video rendition of the linear creative; unknown dimensions are 0. */
internal data class VastMediaFile(
    val url: String,
    val mimeType: String?,
    val widthPx: Int,
    val heightPx: Int,
    val bitrateKbps: Int?,
)

/** A companion banner, shown as the first end card; unknown dimensions are 0. */
internal data class VastCompanion(
    val widthPx: Int,
    val heightPx: Int,
    val staticResourceUrl: String?,
    val staticResourceMimeType: String?,
    val htmlResource: String?,
    val iframeResourceUrl: String?,
    val altText: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val trackingEvents: Map<VastTrackingEvent, List<String>>,
)

/** Tracking events the renderer fires, by their VAST `event` name (also the player's names). */
internal enum class VastTrackingEvent(val eventName: String) {
    /**
     * Names must equal the strings the player page posts, because events are looked up by them.
     */
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    SKIP("skip");

    companion object {
        /**
         * Exact, case-sensitive match; an unknown name yields null, and the renderers then fire no
         * tracking for it.
         */
        fun fromName(name: String): VastTrackingEvent? = entries.firstOrNull { it.eventName == name }
    }
}

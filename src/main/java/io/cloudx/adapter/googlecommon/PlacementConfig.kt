/*
 * Describes the ad units the prefetch worker fills and the fills it holds, and maps CloudX formats
 * onto prefetch formats. toJson turns a held fill into the entry a bid request carries, writing
 * the format as its enum name, such as Banner.
 */
package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXAdFormat
import org.json.JSONObject

/** A Google ad unit the prefetch worker keeps a fill of. */
data class PlacementConfig(
    val adUnitId: String,
    val format: PlacementFormat,
    val type: PlacementType,
)

enum class PlacementFormat { Banner, Mrec, Interstitial, Rewarded, Native, AppOpen }

/** Which Google product serves the ad unit. */
enum class PlacementType { AdMob, Gam }

/** The prefetch format that serves a CloudX format. */
fun CloudXAdFormat.toPlacementFormat(): PlacementFormat? = when (this) {
    CloudXAdFormat.BANNER -> PlacementFormat.Banner
    CloudXAdFormat.MREC -> PlacementFormat.Mrec
    CloudXAdFormat.INTERSTITIAL -> PlacementFormat.Interstitial
    CloudXAdFormat.REWARDED -> PlacementFormat.Rewarded
    CloudXAdFormat.NATIVE -> PlacementFormat.Native
    CloudXAdFormat.APP_OPEN -> PlacementFormat.AppOpen
}

/** Details of the response that produced a fill; null where Google gave none. */
data class FillResponse(
    val responseId: String?,
    val adSourceName: String?,
)

/** A fill the worker holds, as bid requests report it. */
data class CachedFill(
    val adUnitId: String,
    val format: PlacementFormat,
    val cachedAtMs: Long,
    val response: FillResponse?,
)

/** The fill as one entry of the bid request's `fills` array. */
fun CachedFill.toJson(): JSONObject = JSONObject()
    .put("adUnitId", adUnitId)
    .put("format", format.name)
    .put("cachedAtMs", cachedAtMs)
    .apply {
        /**
         * Response fields that Google left null are left out of the JSON rather than written as
         * null. A fill without a response carries neither key.
         */
        response?.responseId?.let { put("responseId", it) }
        response?.adSourceName?.let { put("adSourceName", it) }
    }

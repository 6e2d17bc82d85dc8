/*
 * Reads the Google waterfall settings out of Bundles: the ad unit a bid serves, and the placement
 * list the prefetch worker is built from.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PlacementType
import org.json.JSONArray

/** The Google ad unit a waterfall bid serves, from the bid's server extras. */
internal fun getAdUnitId(serverExtras: Bundle): String? = serverExtras.getString("ad_unit_id")

/**
 * The ad units to prefetch, from the init data's `googleWaterfallPlacements`: a JSON array of
 * `{"adUnitId", "format", "type"}` with the [PlacementFormat] and [PlacementType] names (any case).
 * Entries without an id or with an unknown format or type are left out; unreadable JSON gives none.
 */
internal fun Bundle.getGoogleWaterfallPlacements(): List<PlacementConfig> {
    val json = getString("googleWaterfallPlacements") ?: return emptyList()
    val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
        val entry = array.optJSONObject(i) ?: return@mapNotNull null
        // optString gives an empty string for a missing key, so a missing, empty or blank id drops
        // the entry.
        val adUnitId = entry.optString("adUnitId").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // Matches enum names ignoring case. For example, "mrec" gives Mrec and "GAM" gives Gam,
        // while an unknown "video" gives null and drops the entry.
        val format = PlacementFormat.entries.firstOrNull { it.name.equals(entry.optString("format"), ignoreCase = true) }
        val type = PlacementType.entries.firstOrNull { it.name.equals(entry.optString("type"), ignoreCase = true) }
        if (format == null || type == null) null else PlacementConfig(adUnitId, format, type)
    }
}

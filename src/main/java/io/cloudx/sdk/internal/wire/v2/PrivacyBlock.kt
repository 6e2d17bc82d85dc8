/*
 * Holds one snapshot of ids and consent values and writes it as a flat JSONObject whose keys are
 * the property names.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Device ids and consent signals sent with the config request. Null values are ones the device
 * or the consent platform didn't give.
 */
data class PrivacyBlock(
    val adId: String?,
    val appSetId: String?,
    val androidId: String?,
    val cloudXInstallId: String,
    val isLimitedTrackingDevice: Boolean,
    val lmt: Boolean,
    val privacyApplies: Boolean?,
    val privacyConsentString: String?,
    val privacyCcpa: String?,
    val gppString: String?,
    val gppSid: List<Int>?,
) {
    /** Null fields are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("adId", adId)
        put("appSetId", appSetId)
        put("androidId", androidId)
        put("cloudXInstallId", cloudXInstallId)
        // Non-null Booleans, so these two keys are always written, false included.
        put("isLimitedTrackingDevice", isLimitedTrackingDevice)
        put("lmt", lmt)
        // Nullable: an unknown privacyApplies drops the key instead of sending false.
        put("privacyApplies", privacyApplies)
        put("privacyConsentString", privacyConsentString)
        put("privacyCcpa", privacyCcpa)
        put("gppString", gppString)
        // An empty list still writes []; only null drops the key.
        put("gppSid", gppSid?.let { JSONArray(it) })
    }
}

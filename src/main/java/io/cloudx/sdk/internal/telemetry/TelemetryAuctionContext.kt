package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Identity of one auction (or mediator attempt) that telemetry events and metrics carry.
 * [mediatorName] is "cloudx" for the SDK's own auction; [networkName] is the network that
 * filled, once known; [placement] and [customData] are the publisher's, as a mediator reports them.
 * [configPayload] is the config telemetry token the auction ran under: it goes in the envelope,
 * not in [toJson].
 */
internal data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val orchestrationId: String? = null,
    val adType: String,
    val adUnitName: String? = null,
    val mediatorName: String? = null,
    val networkName: String? = null,
    val placement: String? = null,
    val customData: String? = null,
    val configPayload: String? = null,
) {
    /** The `auction` object of events and metrics; the ad type goes under `adUnitType`. */
    fun toJson(): JSONObject = JSONObject()
        .put("auctionId", auctionId)
        .put("adUnitId", adUnitId)
        .put("orchestrationId", orchestrationId)
        .put("adUnitType", adType)
        .put("adUnitName", adUnitName)
        .put("mediatorName", mediatorName)
        .put("networkName", networkName)
        .put("placement", placement)
        .put("customData", customData)
}

/*
 * Holds the measurements of one HTTP call and writes them as the flat JSON that request metrics
 * embed or extend.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Measurements of one HTTP call for the request metrics. A failed call has no [httpCode] nor
 * [responseSize], and carries its [error]; sizes are null when nothing was sent or read.
 */
internal data class TelemetryHttp(
    val durationMs: Long,
    val httpCode: Int?,
    val requestSize: Long?,
    val responseSize: Long?,
    val error: TelemetryError?,
) {
    /**
     * JSONObject.put with a null value removes the key, so the null fields and the error are
     * simply left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("durationMs", durationMs)
        .put("httpCode", httpCode)
        .put("requestSize", requestSize)
        .put("responseSize", responseSize)
        .put("error", error?.toJson())
}

/*
 * Builds the id and trusted timestamp that start every telemetry record. A record made earlier is
 * moved back on the trusted clock by its wall-clock age.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

/**
 * Header of one telemetry record: its [id] and the time it was made on the trusted clock.
 * A record made earlier gives its wall-clock [timeCreatedMs]; its age on the wall clock is taken
 * off [trustedNowMs].
 */
internal fun newTelemetryHeader(
    id: String = randomUUID(),
    timeCreatedMs: Long? = null,
    trustedNowMs: Long,
): JSONObject {
    // For example, a record made 5000 ms ago with trustedNowMs 1000000 gets 995000. A
    // timeCreatedMs in the future counts as age 0, and a null timeCreatedMs gives trustedNowMs
    // itself.
    val ageMs = timeCreatedMs?.let { (System.currentTimeMillis() - it).coerceAtLeast(0L) } ?: 0L
    return JSONObject()
        .put("id", id)
        .put("clientTrustedTimestamp", trustedNowMs - ageMs)
}

/*
 * Records what became of one bid: its payload, an outcome, and an optional auction payload.
 */
package io.cloudx.sdk.internal.telemetry

internal data class TelemetryBidOutcome(
    val bidPayload: String,
    val outcome: Outcome,
    val auctionPayload: String = "",
) {
    /**
     * Each outcome carries the string used for it on the wire.
     */
    enum class Outcome(val wire: String) {
        SERVED("served"),
        LOADED_NOT_SHOWN("loadedNotShown"),
        FAILED_LOAD("failedLoad"),
        FAILED_RENDER("failedRender"),
    }
}

/*
 * Identifies one orchestrator attempt by auction id, optional orchestration id and optional config
 * payload, built from a telemetry auction context.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

data class OrchestratorAttemptIdentity(
    val auctionId: String,
    val orchestrationId: String?,
    val configPayload: String? = null,
) {
    companion object {
        /**
         * A blank orchestration id, e.g. "  ", becomes null, so an empty value and a missing one
         * compare equal.
         */
        internal fun from(auction: TelemetryAuctionContext): OrchestratorAttemptIdentity =
            OrchestratorAttemptIdentity(
                auctionId = auction.auctionId,
                orchestrationId = auction.orchestrationId?.takeIf { it.isNotBlank() },
                configPayload = auction.configPayload
            )
    }
}

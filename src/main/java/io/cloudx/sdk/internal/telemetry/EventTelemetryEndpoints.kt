/*
 * Maps each telemetry event type to the URL it is posted to. The URLs are copied from Config once,
 * at construction, so a changed Config takes effect only through a new instance. A null field
 * means senders have nowhere to post that type.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

/**
 * The URL each event type is posted to; a null URL turns that event type off.
 */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val orchestrationStart: String?,
    val mediatorAttempt: String?,
    val orchestratorSelection: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?,
    val adRevenue: String?,
    val gamAuctionResult: String?,
) {
    /**
     * Adding an event type takes a new field here and a matching line in create.
     */
    companion object {
        /**
         * Each field takes exactly one Config URL, with no defaults or fallbacks, so a null in
         * Config stays null here.
         */
        fun create(config: Config): EventTelemetryEndpoints = EventTelemetryEndpoints(
            init = config.sdkInitEndpointUrl,
            bidReq = config.sdkBidReqEndpointUrl,
            loadSuccess = config.sdkLoadSuccessEndpointUrl,
            loss = config.sdkLossEndpointUrl,
            orchestrationStart = config.sdkOrchestrationStartEndpointUrl,
            mediatorAttempt = config.sdkMediatorAttemptEndpointUrl,
            orchestratorSelection = config.sdkOrchestratorSelectionEndpointUrl,
            impression = config.sdkImpressionEndpointUrl,
            click = config.sdkClickEndpointUrl,
            reward = config.sdkRewardEndpointUrl,
            error = config.sdkErrorEndpointUrl,
            adRevenue = config.sdkAdRevenueEndpointUrl,
            gamAuctionResult = config.sdkGamAuctionResultEndpointUrl,
        )
    }
}

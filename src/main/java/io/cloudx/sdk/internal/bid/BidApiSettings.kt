/*
 * Per-request settings. The endpoint comes from the global config, while the retries and timeout
 * come from the ad unit.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.config.Config

/**
 * Where and how one bid request is sent: the auction endpoint, the retries after a failed
 * attempt, and the per-attempt timeout (the HTTP client's own when null).
 */
internal data class BidApiSettings(
    val endpointUrl: String,
    val maxRetries: Int,
    val timeoutMillis: Long?,
) {
    /**
     * Values are copied from the config and ad unit unchanged, with no checks.
     */
    companion object {
        /** The settings [config] gives [adUnit]. */
        fun from(config: Config, adUnit: Config.AdUnit): BidApiSettings = BidApiSettings(
            endpointUrl = config.auctionEndpointUrl,
            maxRetries = adUnit.bidRequestMaxRetries,
            timeoutMillis = adUnit.bidResponseTimeoutMillis,
        )
    }
}

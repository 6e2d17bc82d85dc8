package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS
import io.cloudx.sdk.internal.config.DEFAULT_TOKEN_MAX_AGE_MS
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Reads bidder settings from the raw config store on demand, so reading the config-derived RTB
 * fields doesn't require the full [BidderSettings][io.cloudx.sdk.internal.initialization.BidderSettings]
 * context object.
 */
internal class BidderConfigReader(private val store: ConfigStore) {

    /**
     * Each call reads the store's current config, so values follow config updates without a
     * rebuild.
     */
    private fun bidder(network: AdNetwork) = store.current.config.bidders[network]

    /**
     * Unconfigured bidders get 300000 ms, matching the fallback in BidderSettings.
     */
    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidder(network)?.tokenMaxAgeMs ?: DEFAULT_TOKEN_MAX_AGE_MS

    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidder(network)?.bidRequestExtrasTimeoutMs ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS

    /**
     * Unconfigured bidders default to AFTER_INIT.
     */
    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidder(network)?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    fun isConfigured(network: AdNetwork): Boolean = bidder(network) != null
}

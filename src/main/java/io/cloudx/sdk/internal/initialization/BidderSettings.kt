package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.BidderHotView
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS
import io.cloudx.sdk.internal.config.DEFAULT_TOKEN_MAX_AGE_MS
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.config.hotView
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying per-bidder configuration built from
 * [io.cloudx.sdk.internal.config.Config], keyed by [BidderSettings.Key].
 */
internal class BidderSettings(
    private val bidders: Map<AdNetwork, BidderHotView>,
) : AbstractCoroutineContextElement(Key) {

    /** Whether [network] has an entry in the bidder configuration. */
    fun isConfigured(network: AdNetwork): Boolean = bidders.containsKey(network)

    /** Per-bidder token strategy; falls back to AFTER_INIT when unknown. */
    fun tokenStrategy(network: AdNetwork): TokenStrategy =
        bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT

    /**
     * Per-bidder extras-fetch budget (ms). Falls back to 1000 ms when the bidder isn't in the
     * snapshot.
     */
    fun extrasTimeoutMs(network: AdNetwork): Long =
        bidders[network]?.bidRequestExtrasTimeoutMs ?: DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS

    /**
     * Per-bidder token TTL in milliseconds. Falls back to 300000 ms when the bidder isn't in the
     * snapshot.
     */
    fun tokenMaxAgeMs(network: AdNetwork): Long =
        bidders[network]?.tokenMaxAgeMs ?: DEFAULT_TOKEN_MAX_AGE_MS

    /**
     * Equality is by bidder map, so two settings built from the same config compare equal as
     * context elements.
     */
    override fun equals(other: Any?): Boolean =
        other is BidderSettings && other.bidders == bidders

    override fun hashCode(): Int = bidders.hashCode()

    /**
     * The companion is the context key, so lookups read coroutineContext[BidderSettings].
     */
    companion object Key : CoroutineContext.Key<BidderSettings> {
        // The hot view is computed once per config, so this element is a fixed snapshot that does
        // not follow later config updates.
        fun from(config: Config): BidderSettings = BidderSettings(
            config.bidders.mapValues { (_, b) -> b.hotView() },
        )
    }
}

package io.cloudx.sdk.internal.config

/**
 * Only these five bidder fields are copied into the BidderHotView.
 */
internal fun Config.Bidder.hotView() =
    BidderHotView(
        softInitTimeoutMs = softInitTimeoutMs,
        bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs,
        tokenStrategy = tokenStrategy,
        tokenMaxAgeMs = tokenMaxAgeMs,
        connectorRevenueEnabled = connectorRevenueEnabled,
    )

package io.cloudx.sdk.internal.config

/**
 * The hot-path subset of the config that bidders read.
 */
internal data class BidderHotView(
    val softInitTimeoutMs: Long,
    val bidRequestExtrasTimeoutMs: Long,
    val tokenStrategy: TokenStrategy,
    val tokenMaxAgeMs: Long,
    val connectorRevenueEnabled: Boolean,
)

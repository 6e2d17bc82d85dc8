/*
 * Holds the bids of one arbiter run; build copies the builder's list, so later changes to a
 * mutable source list don't reach the configuration.
 */
package io.cloudx.sdk

/**
 * The bids one arbiter run compares.
 */
class CloudXArbiterConfiguration private constructor(
    val bids: List<CloudXArbiterBid>,
) {
    class Builder(private val bids: List<CloudXArbiterBid>) {
        fun build(): CloudXArbiterConfiguration = CloudXArbiterConfiguration(bids.toList())
    }
}

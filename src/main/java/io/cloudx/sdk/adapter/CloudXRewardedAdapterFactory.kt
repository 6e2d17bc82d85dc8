/*
 * A per-network object that turns one bid's params into a new rewarded adapter.
 */
package io.cloudx.sdk.adapter

/**
 * Builds rewarded adapters. An adapter ships it as the Kotlin object
 * `<adapter package prefix>RewardedFactory`.
 */
abstract class CloudXRewardedAdapterFactory {
    abstract fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}

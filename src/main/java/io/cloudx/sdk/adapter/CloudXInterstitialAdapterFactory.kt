/*
 * A per-network object that turns one bid's params into a new interstitial adapter.
 */
package io.cloudx.sdk.adapter

/**
 * Builds interstitial adapters. An adapter ships it as the Kotlin object
 * `<adapter package prefix>InterstitialFactory`.
 */
abstract class CloudXInterstitialAdapterFactory {
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}

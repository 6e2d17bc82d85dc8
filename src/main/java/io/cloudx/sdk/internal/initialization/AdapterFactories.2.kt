package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAppOpenFallbackUnsupported
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

/**
 * Returns `true` if this [AdapterFactories] instance can supply an adapter that serves the AppOpen
 * format for [network]. An AppOpen format is considered available when:
 *
 * - The adapter registered a dedicated [CloudXAppOpenAdapterFactory] for this network, OR
 * - The adapter registered a [CloudXInterstitialAdapterFactory] that does not implement
 *   [CloudXAppOpenFallbackUnsupported], so its interstitials can be used for app-open placements.
 */
internal fun AdapterFactories.supportsAppOpen(network: AdNetwork): Boolean {
    // A dedicated AppOpen factory wins even when the interstitial factory opts out of the
    // fallback.
    if (network in appOpens) return true
    val factory: CloudXInterstitialAdapterFactory = interstitials[network] ?: return false
    // Interstitials serve app-open placements by default; an adapter must implement the marker
    // interface to opt out.
    return factory !is CloudXAppOpenFallbackUnsupported
}

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterRequestReadinessProvider
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenFallbackUnsupported
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork

/**
 * Holds every per-network adapter lookup, keyed by AdNetwork; a network absent from a map has no
 * adapter of that kind.
 */
internal class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer>,
    val adapterBidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    val requestReadinessProviders: Map<AdNetwork, CloudXAdapterRequestReadinessProvider> = emptyMap(),

    val banners: Map<AdNetwork, CloudXAdViewAdapterFactory>,
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory>,
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory>,
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory>,
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory>,

    val renderer: CloudXRendererFactorySet,
    val compatibility: Map<AdNetwork, AdapterCompatibility>
) {

}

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

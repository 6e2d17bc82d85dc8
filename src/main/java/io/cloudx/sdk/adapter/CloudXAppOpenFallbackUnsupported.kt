package io.cloudx.sdk.adapter

/**
 * Marks a [CloudXInterstitialAdapterFactory] whose interstitials must not serve app-open
 * placements; without it, a network with no app-open factory shows its interstitials there.
 */
interface CloudXAppOpenFallbackUnsupported

package io.cloudx.sdk

/**
 * Interstitial ad api
 */
interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>

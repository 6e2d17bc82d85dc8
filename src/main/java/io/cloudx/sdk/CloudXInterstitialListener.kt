package io.cloudx.sdk

/**
 * Callbacks of a [CloudXInterstitialAd].
 */
interface CloudXInterstitialListener : CloudXFullscreenAdListener

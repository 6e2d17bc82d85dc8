/*
 * Gives interstitial ads a fullscreen wrapper type bound to InterstitialWrapperEvent.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/**
 * Declares no members of its own beyond those of FullscreenAdWrapper.
 */
internal interface InterstitialWrapper : FullscreenAdWrapper<InterstitialWrapperEvent>

/*
 * Lists the callbacks an interstitial wrapper reports, case for case the same as the app-open set.
 * InterstitialManager maps all but Load onto FullscreenAdEvent, so a new case must also be added
 * to that mapper.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events of an [InterstitialWrapper]; Load or Error ends a load, the rest come from a show.
 */
internal sealed interface InterstitialWrapperEvent {
    data class Load(val ad: CloudXAd) : InterstitialWrapperEvent
    data class Show(val ad: CloudXAd) : InterstitialWrapperEvent
    data class Click(val ad: CloudXAd) : InterstitialWrapperEvent
    data class Hide(val ad: CloudXAd) : InterstitialWrapperEvent
    data class Impression(val ad: CloudXAd) : InterstitialWrapperEvent
    data class RevenuePaid(val ad: CloudXAd) : InterstitialWrapperEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent
}

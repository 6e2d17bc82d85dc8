package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Format-independent show event; each manager maps its wrapper's events onto these.
 */
internal sealed interface FullscreenAdEvent {
    data class Show(val ad: CloudXAd) : FullscreenAdEvent
    data class Click(val ad: CloudXAd) : FullscreenAdEvent
    data class Hide(val ad: CloudXAd) : FullscreenAdEvent
    data class Impression(val ad: CloudXAd) : FullscreenAdEvent
    data class RevenuePaid(val ad: CloudXAd) : FullscreenAdEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent
}

/*
 * Models each banner lifecycle signal as its own data class, so handlers can select events by
 * type, as the render and display handlers do with Load, Error, Show and Hide.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events of a banner wrapper, each carrying the ad it concerns.
 */
internal sealed class AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Show(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Click(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Hide(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Expanded(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Collapsed(val ad: CloudXAd) : AdViewWrapperEvent()
    /**
     * The only case that carries more than the ad: the error itself.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
}

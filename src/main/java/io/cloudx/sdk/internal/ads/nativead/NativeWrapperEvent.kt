/*
 * A closed set of lifecycle events that a native wrapper emits on its event flow, so a when over
 * them can be exhaustive.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events of a native wrapper, each carrying the ad it concerns.
 */
internal sealed class NativeWrapperEvent {
    /**
     * Being data classes, two events of the same kind are equal when they carry equal ads.
     */
    data class NativeAdLoaded(val ad: CloudXAd) : NativeWrapperEvent()
    data class Impression(val ad: CloudXAd) : NativeWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : NativeWrapperEvent()
    data class Click(val ad: CloudXAd) : NativeWrapperEvent()
    data class Closed(val ad: CloudXAd) : NativeWrapperEvent()
    data class Expired(val ad: CloudXAd) : NativeWrapperEvent()
    /**
     * Only Error carries a payload beyond the ad: the CloudXError describing the failure.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : NativeWrapperEvent()
}

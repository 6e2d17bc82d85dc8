/*
 * Declares the closed set of callbacks an app-open wrapper reports, each carrying its ad, so a
 * `when` over them is exhaustive and a new case must be handled everywhere such a `when` is
 * written.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events of an [AppOpenWrapper]; Load or Error ends a load, the rest come from a show.
 */
internal sealed interface AppOpenWrapperEvent {
    data class Load(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Show(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Click(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Hide(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Impression(val ad: CloudXAd) : AppOpenWrapperEvent
    data class RevenuePaid(val ad: CloudXAd) : AppOpenWrapperEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent
}

/*
 * A network-neutral view of a loaded native ad that adapters implement. The SDK reads the text,
 * icon and rating assets and places mediaView and optionsView into the ad view's containers. It
 * then calls prepareForInteraction to start tracking. isExpired tells the SDK when an ad can no
 * longer be bound.
 */
package io.cloudx.sdk

import android.view.View
import android.view.ViewGroup

/**
 * The assets of a loaded native ad, which the SDK binds into a native ad view. Text assets and
 * views are null when the ad has none.
 */
interface CloudXNativeAd {
    val title: String?
    val body: String?
    val advertiser: String?
    val callToAction: String?
    val icon: CloudXNativeAdImage?
    /** The main image or video; the SDK moves it into the ad view's media container. */
    val mediaView: View?
    /** The ad choices view, if the network supplies one. */
    val optionsView: View?
    /** The rating out of 5. */
    val starRating: Double?
    val isVideoContent: Boolean

    /**
     * Registers [clickableViewList] for clicks and [containerView] for impressions once the assets
     * are bound; false if the ad could not be registered.
     */
    fun prepareForInteraction(clickableViewList: List<View>, containerView: ViewGroup): Boolean

    /** True once the ad may no longer be shown. */
    fun isExpired(): Boolean
}

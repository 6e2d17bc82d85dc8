/*
 * Adapts a Google NativeAd to the SDK's native ad type. The text assets and rating are read from
 * the ad on each access. Binding wires clicks and records the impression by hand through the ad
 * itself.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * A served Google native ad as the SDK binds it. It has no media view of its own; once bound, its
 * impression is recorded and the clickable views report clicks to Google.
 */
internal class GoogleWaterfallCloudXNativeAd(
    private val ad: NativeAd,
    private val logger: CloudXLogger,
) : CloudXNativeAd {
    override val title: String? get() = ad.headline
    override val body: String? get() = ad.body
    override val advertiser: String? get() = ad.advertiser
    override val callToAction: String? get() = ad.callToAction
    /**
     * The icon keeps both Google's drawable and its uri. An ad without an icon gives null.
     */
    override val icon: CloudXNativeAdImage? get() = ad.icon?.let { CloudXNativeAdImage(it.drawable, it.uri) }
    override val mediaView: View? = null
    override val optionsView: View? = null
    override val starRating: Double? get() = ad.starRating
    override val isVideoContent: Boolean = false

    override fun prepareForInteraction(clickableViewList: List<View>, containerView: ViewGroup): Boolean {
        // Each clickable view's click is forwarded to Google, which replaces any listener the view
        // had.
        clickableViewList.forEach { view -> view.setOnClickListener { ad.performClick(Bundle.EMPTY) } }
        // Google counts the impression once; binding the same ad again only re-registers clicks.
        if (!ad.recordImpression(Bundle.EMPTY)) logger.d("Google native impression already recorded")
        return true
    }

    /**
     * Expiry is not tracked, so a bound ad always reports false.
     */
    override fun isExpired(): Boolean = false
}

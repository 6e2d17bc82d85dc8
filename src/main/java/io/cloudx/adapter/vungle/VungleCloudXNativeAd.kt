/*
 * Wraps a loaded Vungle native ad in the SDK's native ad interface. The text assets and the star
 * rating are read from the Vungle ad on each access. The icon URL becomes an image that has only a
 * uri. Registering views is passed on to Vungle. The isActive callback, shared with the adapter,
 * gates both registration and expiry, so an ad the adapter has dropped is refused at bind time.
 */
package io.cloudx.adapter.vungle

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.vungle.ads.NativeAd
import com.vungle.ads.internal.ui.view.MediaView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * A loaded Vungle native ad as the SDK binds it, with the adapter's [MediaView] as its media. An ad
 * the adapter destroyed or replaced ([isActive] false) is expired and can't be bound.
 */
internal class VungleCloudXNativeAd(
    private val ad: NativeAd,
    override val mediaView: MediaView,
    private val logger: CloudXLogger,
    private val isActive: () -> Boolean,
) : CloudXNativeAd {
    override val title: String? get() = ad.adTitle
    override val body: String? get() = ad.adBodyText
    override val advertiser: String? get() = ad.adSponsoredText
    override val callToAction: String? get() = ad.adCallToActionText
    /**
     * A null app icon gives a null icon; otherwise the image has no drawable and the SDK loads it
     * by uri.
     */
    override val icon: CloudXNativeAdImage? get() = ad.appIcon?.let { CloudXNativeAdImage(null, Uri.parse(it)) }
    /**
     * No ad choices view is supplied, so the SDK's options container stays empty.
     */
    override val optionsView: View? = null
    override val starRating: Double? get() = ad.adStarRating
    /**
     * A constant, so every Vungle ad is reported as non-video.
     */
    override val isVideoContent: Boolean = false

    /** Vungle tracks the impression and the clicks of the registered views itself. */
    override fun prepareForInteraction(clickableViewList: List<View>, containerView: ViewGroup): Boolean {
        // Checked on every call, so an ad destroyed after it loaded returns false here and is
        // never registered.
        if (!isActive()) {
            logger.w("Vungle native ad is no longer loaded; not registering it")
            return false
        }
        ad.registerViewForInteraction(containerView, mediaView, null, clickableViewList)
        return true
    }

    override fun isExpired(): Boolean = !isActive()
}

/*
 * Adapts a Moloco native ad to the SDK's native ad type, reading text, icon and rating from the
 * loaded assets on each access. isCurrentAd is asked at bind time and on every expiry check, so an
 * ad the adapter dropped turns expired without any call into this object.
 */
package io.cloudx.adapter.moloco

import android.view.View
import android.view.ViewGroup
import com.moloco.sdk.publisher.NativeAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * A loaded Moloco native ad as the SDK binds it. Once bound, the clickable views report clicks to
 * Moloco and, unless the adapter reports it on attach, the impression is handed to Moloco too. An
 * ad the adapter destroyed or replaced ([isCurrentAd] false) is expired and can't be bound.
 */
internal class MolocoCloudXNativeAd(
    private val molocoNativeAd: NativeAd,
    private val molocoAssets: NativeAd.Assets,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val reportImpressionInternally: Boolean,
) : CloudXNativeAd {
    override val title: String? get() = molocoAssets.title
    override val body: String? get() = molocoAssets.description
    override val advertiser: String? get() = molocoAssets.sponsorText
    override val callToAction: String? get() = molocoAssets.callToActionText
    /**
     * Moloco gives only a uri, so the icon carries no drawable.
     */
    override val icon: CloudXNativeAdImage? get() = molocoAssets.iconUri?.let { CloudXNativeAdImage(null, it) }
    override val mediaView: View? = null
    override val optionsView: View? = null
    /**
     * The rating is widened to Double, and a missing rating stays null.
     */
    override val starRating: Double? get() = molocoAssets.rating?.toDouble()
    override val isVideoContent: Boolean = false

    override fun prepareForInteraction(clickableViewList: List<View>, containerView: ViewGroup): Boolean {
        if (!isCurrentAd()) {
            logger.w("Moloco native ad is no longer loaded; not registering it")
            // Nothing is wired on an expired ad: no click listeners and no impression.
            return false
        }
        clickableViewList.forEach { view -> view.setOnClickListener { molocoNativeAd.handleGeneralAdClick() } }
        if (reportImpressionInternally) molocoNativeAd.handleImpression()
        return true
    }

    override fun isExpired(): Boolean = !isCurrentAd()
}

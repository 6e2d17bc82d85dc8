package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.nativead.NativeAdmParser
import io.cloudx.sdk.internal.ads.nativead.NativeImageAssetBinder
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.toCloudXError

/**
 * "Native in AdView" bridge — serves a native creative inside an ad-view slot
 * by wrapping an inner [CloudXNativeAdAdapter].
 *
 * The bridge:
 *
 * - Constructs an inner [CloudXNativeAdAdapter] with local extras marking it as
 *   native-in-ad-view plus the slot dimensions, and
 *   `serverExtras["is_native_banner"]=true` for the standard slot.
 * - Forwards the native adapter's load/displayed/clicked/hidden/error
 *   callbacks to the [CloudXAdViewAdapterListener] on the main thread.
 * - Returns the rendered [CloudXNativeAdView] as the ad view.
 */
class NativeAdViewBridge(
    private val adViewParams: CloudXAdViewAdapterParams,
    private val nativeFactory: CloudXNativeAdAdapterFactory,
) : CloudXAdViewAdapter() {

    /**
     * Set only after the inner adapter's load call returns; until then, attach and destroy calls
     * are no-ops.
     */
    private var nativeAdapter: CloudXNativeAdAdapter? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs the block inline when already on the main looper, otherwise posts it, so callbacks from
     * the main thread keep their order with no extra hop.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // The inner CloudXNativeAdAdapter reports through CloudXNativeAdAdapterListener;
        // each callback is forwarded to this ad view's CloudXAdViewAdapterListener.
        val adviewListener = adViewParams.listener

        val nativeParams = buildNativeParams(object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                runOnMain {
                    // The "requires visible media view" hint is read from the original
                    // `extraInfo`; listener callbacks get a copy with the hint key stripped.
                    val clearedExtraInfo = forwardExtraInfo(extraInfo)

                    // Video creatives are rejected in the standard slot before any rendering work.
                    if (adViewParams.adViewSize == CloudXAdViewSize.standard && isVideoNative(nativeAd)) {
                        adViewParams.logger.e(VIDEO_IN_STANDARD_SLOT_MESSAGE)
                        adviewListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(VIDEO_IN_STANDARD_SLOT_MESSAGE),
                            clearedExtraInfo,
                        )
                        return@runOnMain
                    }

                    // The original extraInfo is passed here, not the cleared copy, because the
                    // copy no longer holds the visible-media hint.
                    val binder = selectBinder(adViewParams.adViewSize, extraInfo)
                    val nativeView = CloudXNativeAdView(adViewParams.context, binder)
                    populateAssets(nativeView, nativeAd)
                    val clickableViews = buildClickableViews(nativeView)
                    // Views are populated before registration so the clickable list reflects the
                    // assets actually bound.
                    val registered = nativeAd.prepareForInteraction(
                        clickableViewList = clickableViews,
                        containerView = nativeView,
                    )
                    if (registered) {
                        adviewListener.onAdLoaded(nativeView, clearedExtraInfo)
                    } else {
                        // Fail-closed: do NOT emit onAdLoaded if SDK reports false.
                        adViewParams.logger.e("Native ad failed to register for interaction")
                        adviewListener.onAdError(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad failed to register for interaction"),
                        )
                    }
                }
            }

            // A single native impression is reported to the ad-view listener as both displayed and
            // impression, in that order.
            override fun onAdImpression(extraInfo: Bundle?) {
                runOnMain {
                    adviewListener.onAdDisplayed(extraInfo)
                    adviewListener.onAdImpression(extraInfo)
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                runOnMain { adviewListener.onAdClicked(extraInfo) }
            }

            override fun onAdClosed(extraInfo: Bundle?) {
                runOnMain { adviewListener.onAdHidden(extraInfo) }
            }

            // Expiry has no ad-view counterpart, so it surfaces as an internal adapter error.
            override fun onAdExpired(extraInfo: Bundle?) {
                runOnMain {
                    adviewListener.onAdError(
                        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Native ad expired"),
                        extraInfo,
                    )
                }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                runOnMain { adviewListener.onAdError(error, extraInfo) }
            }
        })

        // The inner adapter is stored after load, so a callback fired synchronously during load
        // still reaches the listener.
        val adapter = nativeFactory.create(nativeParams)
        adapter.load(params)
        nativeAdapter = adapter
    }

    override fun onAttachedToAdViewContainer() {
        nativeAdapter?.onAttachedToAdViewContainer()
    }

    /**
     * Clearing the reference makes a repeated destroy call a no-op.
     */
    override fun destroy() {
        nativeAdapter?.destroy()
        nativeAdapter = null
    }

    // region Helpers

    /**
     * Strips the CloudX-internal control key [KEY_REQUIRES_VISIBLE_MEDIA_VIEW]
     * from the per-load extras before forwarding them to the listener.
     * Returns the bundle unchanged when the key is absent.
     */
    internal fun forwardExtraInfo(extraInfo: Bundle?): Bundle? {
        // A null bundle or one without the hint is returned as the same instance; only bundles
        // holding the key get copied.
        if (extraInfo == null || !extraInfo.containsKey(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)) {
            return extraInfo
        }
        // The hint is internal control data; only a copy without it is forwarded.
        val cleaned = Bundle(extraInfo)
        cleaned.remove(KEY_REQUIRES_VISIBLE_MEDIA_VIEW)
        return cleaned
    }

    /** Selects the binder based on slot + hint. */
    internal fun selectBinder(size: CloudXAdViewSize, extraInfo: Bundle?): CloudXNativeAdViewBinder {
        return if (size == CloudXAdViewSize.standard) {
            // A missing bundle or key counts as false and selects the plain compact binder.
            val visible = extraInfo?.getBoolean(KEY_REQUIRES_VISIBLE_MEDIA_VIEW, false) == true
            if (visible) {
                NativeInAdViewBinders.compactVisibleMedia()
            } else {
                NativeInAdViewBinders.compact()
            }
        } else {
            // Every size other than standard gets the mrec binder.
            NativeInAdViewBinders.mrec()
        }
    }

    /**
     * Computes the set of clickable views to pass to
     * [CloudXNativeAd.prepareForInteraction]. The options view is not included.
     */
    internal fun buildClickableViews(view: CloudXNativeAdView): List<View> {
        // The options view and advertiser view are left out; null views are dropped, so the list
        // may be shorter than five.
        return listOfNotNull(
            view.titleView,
            view.bodyView,
            view.callToActionView,
            view.iconView,
            view.mediaContentViewGroup,
        )
    }

    /** Internal helper: build the params for the inner native adapter. */
    private fun buildNativeParams(listener: CloudXNativeAdAdapterListener): CloudXNativeAdAdapterParams {
        val isStandard = adViewParams.adViewSize == CloudXAdViewSize.standard
        // The server extras are copied, so adding the banner flag leaves the caller's bundle
        // untouched.
        val mergedServerExtras = Bundle(adViewParams.serverExtras)
            .apply {
                if (isStandard) {
                    putBoolean(KEY_IS_NATIVE_BANNER, true)
                }
            }

        // Signal native-in-ad-view and the slot dimensions to the inner adapter.
        val mergedLocalExtras: Map<String, Any?> = adViewParams.localExtras +
            mapOf(
                KEY_IS_NATIVE_IN_AD_VIEW to true,
                KEY_CONTAINER_TARGET_WIDTH to adViewParams.adViewSize.w,
                KEY_CONTAINER_TARGET_HEIGHT to adViewParams.adViewSize.h,
            )

        return AdapterParamsFactory.createNativeParams(
            context = adViewParams.context,
            adUnitId = adViewParams.adUnitId,
            adm = adViewParams.adm,
            serverExtras = mergedServerExtras,
            localExtras = mergedLocalExtras,
            listener = listener,
            component = "NativeInBannerBridge",
        )
    }

    /**
     * Populates the inner [CloudXNativeAdView] from the loaded native ad.
     */
    internal fun populateAssets(view: CloudXNativeAdView, ad: CloudXNativeAd) {
        view.titleView?.text = ad.title
        view.bodyView?.text = ad.body
        view.advertiserView?.text = ad.advertiser
        (view.callToActionView as? TextView)?.text = ad.callToAction
        // A null or blank call-to-action hides the view entirely rather than showing an empty
        // button.
        view.callToActionView?.visibility =
            if (ad.callToAction.isNullOrBlank()) View.GONE else View.VISIBLE

        // When the icon cannot be bound, the icon view is hidden.
        if (!NativeImageAssetBinder.bind(view.iconView, ad.icon)) {
            view.iconView?.visibility = View.GONE
        }

        val nativeMediaView = ad.mediaView
        val mediaContainer = view.mediaContentViewGroup
        if (nativeMediaView != null && mediaContainer != null) {
            mediaContainer.removeAllViews()
            // Detach the SDK-owned media view from any prior parent.
            (nativeMediaView.parent as? android.view.ViewGroup)?.removeView(nativeMediaView)
            mediaContainer.addView(nativeMediaView)
        } else if (mediaContainer != null) {
            mediaContainer.removeAllViews()
            mediaContainer.visibility = View.GONE
        }

        ad.optionsView?.let { reparent(it, view.optionsContentViewGroup) }
        view.renderedNativeAd = ad
    }

    private fun reparent(child: View, target: android.view.ViewGroup?) {
        // With no target container, the options view is not moved at all.
        target ?: return
        (child.parent as? android.view.ViewGroup)?.removeView(child)
        target.removeAllViews()
        target.addView(child)
    }

    private fun isVideoNative(nativeAd: CloudXNativeAd): Boolean {
        // Either the decoded ad's flag or a video asset found in the raw markup counts as video.
        return nativeAd.isVideoContent || NativeAdmParser.hasVideoAsset(adViewParams.adm)
    }

    companion object {
        const val KEY_IS_NATIVE_BANNER = "is_native_banner"
        const val KEY_REQUIRES_VISIBLE_MEDIA_VIEW = "cloudx_requires_visible_media_view"
        const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        const val KEY_CONTAINER_TARGET_WIDTH = "cloudx_container_target_width"
        const val KEY_CONTAINER_TARGET_HEIGHT = "cloudx_container_target_height"
        private const val VIDEO_IN_STANDARD_SLOT_MESSAGE =
            "Video native creative not supported in 320x50 slot"
    }

    // endregion
}

package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.R

/**
 * The layouts a native ad is rendered into when it fills a banner or MREC slot.
 */
internal object NativeInAdViewBinders {

    /** 320x50 banner slot: icon, title, body and call to action. */
    fun compact(): CloudXNativeAdViewBinder = CloudXNativeAdViewBinder(
        layoutResId = R.layout.cloudx_native_in_ad_view_compact,
        titleTextViewId = R.id.cloudx_native_title,
        bodyTextViewId = R.id.cloudx_native_body,
        iconImageViewId = R.id.cloudx_native_icon,
        callToActionViewId = R.id.cloudx_native_call_to_action,
        optionsContentViewGroupId = R.id.cloudx_native_options,
    )

    /** 320x50 banner slot for ads whose media view must be visible: the media takes the icon's place. */
    fun compactVisibleMedia(): CloudXNativeAdViewBinder = CloudXNativeAdViewBinder(
        layoutResId = R.layout.cloudx_native_in_ad_view_compact_visible_media,
        titleTextViewId = R.id.cloudx_native_title,
        bodyTextViewId = R.id.cloudx_native_body,
        callToActionViewId = R.id.cloudx_native_call_to_action,
        mediaContentViewGroupId = R.id.cloudx_native_media,
        optionsContentViewGroupId = R.id.cloudx_native_options,
    )

    /** 300x250 MREC slot: every asset. */
    fun mrec(): CloudXNativeAdViewBinder = CloudXNativeAdViewBinder(
        layoutResId = R.layout.cloudx_native_in_ad_view_mrec,
        titleTextViewId = R.id.cloudx_native_title,
        bodyTextViewId = R.id.cloudx_native_body,
        advertiserTextViewId = R.id.cloudx_native_advertiser,
        iconImageViewId = R.id.cloudx_native_icon,
        callToActionViewId = R.id.cloudx_native_call_to_action,
        mediaContentViewGroupId = R.id.cloudx_native_media,
        optionsContentViewGroupId = R.id.cloudx_native_options,
        starRatingContentViewGroupId = R.id.cloudx_native_star_rating,
    )
}

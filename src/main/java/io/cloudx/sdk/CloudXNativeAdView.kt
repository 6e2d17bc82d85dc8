/*
 * A FrameLayout that the publisher builds from a binder. The constructor inflates the layout into
 * itself and looks up every asset view once, so these references stay fixed for the view's
 * lifetime. The SDK then writes renderedNativeAd when it renders an ad here.
 */
package io.cloudx.sdk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * A view a native ad renders into: inflates the binder's layout and finds its asset views by the
 * binder's ids. A view missing from the layout is null.
 */
class CloudXNativeAdView(context: Context, binder: CloudXNativeAdViewBinder) : FrameLayout(context) {

    val titleView: TextView?
    val bodyView: TextView?
    val advertiserView: TextView?
    val callToActionView: View?
    val iconView: ImageView?
    val mediaContentViewGroup: ViewGroup?
    val optionsContentViewGroup: ViewGroup?
    val starRatingContentViewGroup: ViewGroup?

    /** The native ad last rendered into this view; null when none is. */
    var renderedNativeAd: CloudXNativeAd? = null
        /**
         * Only code in this module can set it; publishers only read it.
         */
        internal set

    init {
        // attachToRoot is true, so this FrameLayout becomes the layout's parent and the lookups
        // below search the inflated views.
        LayoutInflater.from(context).inflate(binder.layoutResId, this, true)
        // findViewById returns null for View.NO_ID, so an id left at the binder's default gives a
        // null view.
        titleView = findViewById(binder.titleTextViewId)
        bodyView = findViewById(binder.bodyTextViewId)
        advertiserView = findViewById(binder.advertiserTextViewId)
        callToActionView = findViewById(binder.callToActionViewId)
        iconView = findViewById(binder.iconImageViewId)
        // The view under this id has to be a ViewGroup; a view of another type fails the cast
        // here.
        mediaContentViewGroup = findViewById(binder.mediaContentViewGroupId)
        optionsContentViewGroup = findViewById(binder.optionsContentViewGroupId)
        starRatingContentViewGroup = findViewById(binder.starRatingContentViewGroupId)
    }
}

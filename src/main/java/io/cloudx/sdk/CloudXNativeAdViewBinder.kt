package io.cloudx.sdk

import android.view.View
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * Names the layout of a [CloudXNativeAdView] and the ids of its asset views; an id left at
 * [View.NO_ID] means the layout has no such view.
 */
class CloudXNativeAdViewBinder(
    @LayoutRes val layoutResId: Int,
    @IdRes val titleTextViewId: Int = View.NO_ID,
    @IdRes val bodyTextViewId: Int = View.NO_ID,
    @IdRes val advertiserTextViewId: Int = View.NO_ID,
    @IdRes val iconImageViewId: Int = View.NO_ID,
    @IdRes val callToActionViewId: Int = View.NO_ID,
    @IdRes val mediaContentViewGroupId: Int = View.NO_ID,
    @IdRes val optionsContentViewGroupId: Int = View.NO_ID,
    @IdRes val starRatingContentViewGroupId: Int = View.NO_ID,
)

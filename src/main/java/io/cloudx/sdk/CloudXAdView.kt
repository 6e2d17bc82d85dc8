package io.cloudx.sdk

import android.content.Context
import android.widget.FrameLayout

/**
 * Ad view api
 */
abstract class CloudXAdView(context: Context) : FrameLayout(context), CloudXDestroyable {

    /**
     * Receives load and display callbacks for this ad view.
     */
    abstract var listener: CloudXAdViewListener?

    /**
     * Ad revenue listener for this ad view.
     */
    abstract var revenueListener: CloudXAdRevenueListener?

    /**
     * Set placement for ad view.
     */
    abstract fun setPlacement(placement: String?)

    /**
     * Set custom data for ad object
     */
    abstract fun setCustomData(customData: String?)

    /**
     * Load ad to ad view
     */
    abstract fun load()

    /**
     * Passes an extra key/value setting to the ad view.
     */
    abstract fun setExtraParameter(key: String, value: Any?)

    /**
     * Starts or stops automatic reloading of the ad in this view.
     */
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
}

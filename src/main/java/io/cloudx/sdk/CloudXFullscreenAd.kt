/*
 * The shared API of interstitial, rewarded and app-open ads, generic over the listener type so
 * each format gets its own callbacks. The two shorter show overloads call the full one and pass
 * null for whatever they leave out.
 */
package io.cloudx.sdk

import android.app.Activity

/**
 * A full-screen ad of one ad unit: load it, then show it over an Activity. [L] is the listener
 * type of the format.
 */
interface CloudXFullscreenAd<L : CloudXFullscreenAdListener> : CloudXDestroyable {

    /**
     * Receives load, display and hide callbacks for this ad.
     */
    var listener: L?

    /**
     * Ad revenue listener for this ad.
     */
    var revenueListener: CloudXAdRevenueListener?

    /**
     * True when an ad is loaded and can be shown.
     */
    fun isAdReady(): Boolean

    /**
     * Passes an extra key/value to the bid requests of this ad.
     */
    fun setExtraParameter(key: String, value: Any?)

    /**
     * The result arrives through the listener as onAdLoaded or onAdLoadFailed; isAdReady tells
     * whether show can proceed.
     */
    fun load()

    fun show(activity: Activity) = show(activity, null, null)

    fun show(activity: Activity, placement: String?) = show(activity, placement, null)

    /**
     * Shows the loaded ad; [placement] and [customData] are reported with its impression and
     * clicks.
     */
    fun show(activity: Activity, placement: String?, customData: String?)
}

/*
 * Event sink for banners and MRECs. Every callback takes extras that default to null, and errors
 * arrive through the inherited error listener.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle
import android.view.View

/**
 * Events of a [CloudXAdViewAdapter]; [extraInfo] carries network details such as the creative id
 * or the paid value.
 */
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    /** [view] is the ad to show in the ad view. */
    fun onAdLoaded(view: View, extraInfo: Bundle? = null)
    /**
     * Each event below takes the same optional extras bundle.
     */
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdExpanded(extraInfo: Bundle? = null)
    fun onAdCollapsed(extraInfo: Bundle? = null)
}

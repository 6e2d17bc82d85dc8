/*
 * Callbacks an app-open adapter fires as its ad loads, shows, is seen, is clicked and closes;
 * failures arrive through the inherited onAdError.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Events of a [CloudXAppOpenAdapter]; [extraInfo] carries network details such as the creative id
 * or the paid value.
 */
interface CloudXAppOpenAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}

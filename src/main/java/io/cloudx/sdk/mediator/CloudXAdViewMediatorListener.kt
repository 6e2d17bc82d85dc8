/*
 * Every callback carries an extras Bundle, and every one except onAdLoadFailed also carries a
 * CloudXMediatorAdInfo, so revenue and network name come with each event.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import io.cloudx.sdk.CloudXError

/**
 * Callbacks of a [CloudXAdViewMediator]. [extras] may carry "mediationAuctionId", the
 * mediator's own id of the ad.
 */
@Keep
interface CloudXAdViewMediatorListener {
    /** The ad loaded; [view] is the banner to attach. */
    fun onAdLoaded(view: View, adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdLoadFailed(error: CloudXError, extras: Bundle)

    fun onAdDisplayFailed(adInfo: CloudXMediatorAdInfo, error: CloudXError, extras: Bundle)

    fun onAdImpression(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdClicked(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdExpanded(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    fun onAdCollapsed(adInfo: CloudXMediatorAdInfo, extras: Bundle)

    /**
     * The amount to report is in adInfo.revenue, with its precision token.
     */
    fun onAdRevenuePaid(adInfo: CloudXMediatorAdInfo, extras: Bundle)
}

// Stand-in for the "applovin" mediator plug-in (package io.cloudx.mediator.applovin), outside code the SDK loads by
// class name: its Initializer and InterstitialFactory objects over a plain mediation SDK that answers on the main
// thread. Initialization succeeds. An interstitial loads the load plan entry's adUnitData: it fills at its "revenue"
// (USD per impression) unless its "adUnitId" contains "nofill" or the revenue is below the floor it is given; a
// shown ad reports displayed, impression, revenue paid, click and hidden.
package io.cloudx.mediator.applovin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.mediator.CloudXInterstitialMediator
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorListener
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

private val main = Handler(Looper.getMainLooper())

object Initializer : CloudXMediatorInitializer() {
    override val initThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    override fun initialize(params: CloudXMediatorInitParams) {
        main.post { params.listener.onInitializationFinished(CXResult.Success(Unit)) }
    }
}

object InterstitialFactory : CloudXInterstitialMediatorFactory() {
    override fun create(params: CloudXInterstitialMediatorParams): CloudXInterstitialMediator =
        StandInInterstitial(params.serverExtras)
}

private class StandInInterstitial(adUnitData: Bundle) : CloudXInterstitialMediator() {
    private val adUnitId = adUnitData.getString("adUnitId").orEmpty()
    private val revenue = adUnitData.getDouble("revenue")
    private var adInfo: CloudXMediatorAdInfo? = null

    override var listener: CloudXInterstitialMediatorListener? = null
    override val loadThreadRequirement = CloudXMediatorThreadRequirement.MAIN
    override val showThreadRequirement = CloudXMediatorThreadRequirement.MAIN

    override fun load(params: CloudXMediatorLoadParams) {
        val floor = params.floor?.value ?: 0.0
        main.post {
            if (adUnitId.contains("nofill") || revenue < floor) {
                listener?.onAdLoadFailed(CloudXError(CloudXErrorCode.MEDIATOR_NO_FILL, "No fill"), Bundle())
            } else {
                val info = CloudXMediatorAdInfo(
                    CloudXAdFormat.INTERSTITIAL, null, "stand-in network", "$adUnitId-placement",
                    revenue, "exact", adUnitId, "creative-$adUnitId",
                )
                adInfo = info
                listener?.onAdLoaded(info, Bundle().apply { putString("mediationAuctionId", "auction-$adUnitId") })
            }
        }
    }

    override fun show(params: CloudXMediatorShowParams) {
        val info = adInfo?.copy(placement = params.placement) ?: return
        adInfo = null
        main.post {
            listener?.run {
                onAdDisplayed(info, Bundle())
                onAdImpression(info, Bundle())
                onAdRevenuePaid(info, Bundle())
                onAdClicked(info, Bundle())
                onAdHidden(info, Bundle())
            }
        }
    }

    override fun isAdReady(): Boolean = adInfo != null

    override fun destroy() {
        adInfo = null
    }
}

/*
 * Adapts a BidMachine interstitial, loaded from a server bid payload, to the CloudX interstitial
 * adapter contract. load checks that the SDK is initialized and the payload is present, builds a
 * request and returns early when params.tryStartNetworkRequest() is false; otherwise it creates
 * the ad, attaches a relay listener and loads it. BidMachine callbacks then flow through that
 * relay to the CloudX listener. show and isAdReady read the ad that load stored, so load must run
 * first. destroy raises a flag that mutes every relay callback, then releases the ad and drops the
 * listener.
 */
package io.cloudx.adapter.bidmachine

import android.content.Context
import io.bidmachine.BidMachine
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * The two factory parameters default to a real InterstitialAd and to a request carrying the bid
 * payload; internal callers can supply their own.
 */
class BidMachineInterstitialAdapter internal constructor(
    private val context: Context,
    private val adm: String,
    listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val createAd: (Context) -> InterstitialAd = { InterstitialAd(it) },
    private val createRequest: (String) -> InterstitialRequest = { payload ->
        InterstitialRequest.Builder()
            .setBidPayload(payload)
            .build()
    },
) : CloudXInterstitialAdapter() {

    // Assigned only in load and cleared in destroy; show and isAdReady see null until load has
    // created an ad.
    private var ad: InterstitialAd? = null

    // Nulled by destroy, so every later listener?. call is a no-op.
    @Volatile
    private var listener: CloudXInterstitialAdapterListener? = listener

    // Set once in destroy and never reset; each relay callback checks it first.
    @Volatile
    private var destroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        // A failed check here or on the payload reports through the listener and returns before
        // any ad is created or a network request is started.
        if (!BidMachine.isInitialized()) {
            logger.e("BidMachine SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "BidMachine SDK not initialized",
                ),
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("BidMachine bid payload is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "BidMachine bid payload is empty",
                ),
            )
            return
        }

        val request = createRequest(adm)
        // The request is built first, but when this returns false nothing is created and no
        // callback fires.
        if (!params.tryStartNetworkRequest()) return

        logger.d("Loading interstitial ad for BidMachine")

        val bmInterstitialAd = createAd(context)
        ad = bmInterstitialAd
        // The relay is attached before load so that the load outcome reaches it.
        bmInterstitialAd.setListener(createInterstitialListener())
        bmInterstitialAd.load(request)
    }

    override fun show(params: CloudXAdapterShowParams) {
        logger.d("Attempting to show interstitial ad for BidMachine")

        // A local copy keeps all three checks on the same instance.
        val interstitialAd = ad
        if (interstitialAd == null) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "BidMachine interstitial not ready",
                ),
            )
            return
        }

        // Expiry is checked before canShow so that an expired ad reports ADAPTER_AD_EXPIRED rather
        // than ADAPTER_AD_NOT_READY.
        if (interstitialAd.isExpired) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                    "BidMachine interstitial expired",
                ),
            )
            return
        }

        if (interstitialAd.canShow()) {
            interstitialAd.show()
        } else {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "BidMachine interstitial not ready",
                ),
            )
        }
    }

    override fun isAdReady(): Boolean {
        // The ad must be able to show and must not be expired; after destroy the answer is false.
        if (destroyed) return false

        val interstitialAd = ad ?: return false
        return interstitialAd.canShow() && !interstitialAd.isExpired
    }

    override fun destroy() {
        logger.d("Destroying interstitial ad for BidMachine")

        // The flag is raised first so that callbacks arriving during teardown are dropped. The
        // listener is then detached before the ad is destroyed.
        destroyed = true
        ad?.setListener(null)
        ad?.destroy()
        ad = null
        listener = null
    }

    private fun createInterstitialListener(): InterstitialListener {
        return object : InterstitialListener {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                if (destroyed) return
                logger.d("Interstitial ad loaded for BidMachine")
                // Creative extras from the auction result are passed along with the load event.
                listener?.onAdLoaded(interstitialAd.auctionResult.creativeExtras())
            }

            override fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError) {
                if (destroyed) return
                logger.e("Interstitial ad failed to load for BidMachine: ${bmError.code} ${bmError.message}")
                listener?.onAdError(bmError.toCloudXError())
            }

            override fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError) {
                if (destroyed) return
                logger.e("Interstitial ad show failed for BidMachine: ${bmError.code} ${bmError.message}")
                // Show failures use toDisplayError, while load failures use toCloudXError.
                listener?.onAdError(bmError.toDisplayError())
            }

            override fun onAdImpression(interstitialAd: InterstitialAd) {
                if (destroyed) return
                logger.d("Interstitial ad displayed for BidMachine")
                // One BidMachine impression produces both onAdDisplayed and onAdImpression, in
                // that order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked(interstitialAd: InterstitialAd) {
                if (destroyed) return
                logger.d("Interstitial ad clicked for BidMachine")
                listener?.onAdClicked()
            }

            override fun onAdClosed(interstitialAd: InterstitialAd, finished: Boolean) {
                if (destroyed) return
                logger.d("Interstitial ad closed for BidMachine")
                // The finished flag is ignored, so every close maps to onAdHidden.
                listener?.onAdHidden()
            }

            override fun onAdExpired(interstitialAd: InterstitialAd) {
                if (destroyed) return
                logger.w("BidMachine interstitial ad expired")
                // An expiry reported by the SDK after loading reaches the listener as an
                // ADAPTER_AD_EXPIRED error.
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                        "BidMachine interstitial ad expired",
                    ),
                )
            }
        }
    }
}

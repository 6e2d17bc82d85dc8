/*
 * Adapts a Moloco interstitial to the CloudX interstitial adapter contract. load checks that the
 * Moloco SDK is initialized and that a placement ID is present, then asks Moloco to create the ad
 * asynchronously. Its callback stores the ad and one listener object, then loads the bid markup
 * into the ad. That listener receives both load and show callbacks and forwards them to the CloudX
 * listener. show needs both stored references and a loaded ad. destroy releases the Moloco ad and
 * clears every reference, after which any late callback is dropped because the CloudX listener is
 * null.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * The placement ID is read from serverExtras, and adm is the markup handed to Moloco's load;
 * listener is a var so destroy can detach it.
 */
class MolocoInterstitialAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Set only inside the create callback, so it is null before that callback runs and after
     * destroy.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Kept so show passes Moloco the same object that received the load callbacks, along with the
     * placement ID captured at load time.
     */
    private var showListener: InterstitialAdListener? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Each early exit reports exactly one error and returns without touching Moloco or
        // changing any state.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Moloco SDK not initialized"
                )
            )
            return
        }

        val placementId = getMolocoPlacementId(serverExtras)
        // An empty ID is rejected the same way as a missing one.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Moloco placement: $placementId")

        // The result arrives in a callback; until it does, isAdReady returns false and show
        // reports not ready.
        Moloco.createInterstitial(
            molocoMediationInfo,
            placementId,
            null,
        ) { ad, error ->
            if (ad == null) {
                // Moloco's error is converted when present, otherwise a generic internal error is
                // used, so the listener always gets a non-null error.
                val cloudXError = error?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Moloco failed to create interstitial"
                    )
                logger.e("Interstitial ad create failed for Moloco placement $placementId: ${cloudXError.message}")
                listener?.onAdError(cloudXError)
                return@createInterstitial
            }

            // Stored before load starts so that isAdReady, show and destroy can reach the ad while
            // loading is still in progress.
            interstitialAd = ad

            val loadAndShowListener = InterstitialAdListener(placementId)
            showListener = loadAndShowListener

            // The outcome comes back through onAdLoadSuccess or onAdLoadFailed on the same
            // listener object.
            ad.load(adm, loadAndShowListener)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Read again only for logging, and it may be null here.
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Moloco placement: $placementId")

        val ad = interstitialAd
        val show = showListener
        // All three checks must pass. For example, if the ad has been created but is still
        // loading, ad is non-null but isLoaded is false, so ADAPTER_AD_NOT_READY is reported.
        if (ad == null || !ad.isLoaded() || show == null) {
            logger.w("Interstitial ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing interstitial ad for Moloco placement: $placementId")
        ad.show(show)
    }

    override fun isAdReady(): Boolean = interstitialAd?.isLoaded() ?: false

    override fun destroy() {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying interstitial ad for Moloco placement: $placementId")

        interstitialAd?.destroy()
        interstitialAd = null
        showListener = null
        // Every forward uses a safe call, so once this is null, pending Moloco callbacks become
        // no-ops.
        listener = null
    }

    /**
     * Inner class, so each callback reads the adapter's current listener and sees it become null
     * after destroy.
     */
    private inner class InterstitialAdListener(private val placementId: String) :
        AdLoad.Listener, InterstitialAdShowListener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        /**
         * One show success is reported as two events, displayed and then impression.
         */
        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad displayed for Moloco placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // Flagged as a show error so it is converted differently from a load failure.
            listener?.onAdError(molocoAdError.toCloudXError(isShowError = true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Interstitial ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Interstitial ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}

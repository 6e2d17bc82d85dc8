/*
 * Adapts a Moloco native ad to the CloudX native adapter contract. load validates SDK
 * initialization and the placement ID, creates the ad asynchronously, stores it, and then loads
 * the markup. A single inner object acts as both the load listener and the interaction listener.
 * On load success the ad and its assets are wrapped in MolocoCloudXNativeAd, which receives a
 * check for whether it is still the adapter's current ad. isNativeInAdView decides who reports the
 * impression: in that mode it is triggered from onAttachedToAdViewContainer, otherwise the wrapper
 * is told to report it. destroy releases the ad and clears both references.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * isNativeInAdView chooses which of two paths triggers the impression.
 */
@Suppress("TooManyFunctions")
class MolocoNativeAdapter(
    private val serverExtras: Bundle,
    private val isNativeInAdView: Boolean,
    private val adm: String,
    private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * Volatile because it is written in Moloco's create callback and read from later calls and
     * from the wrapper's isCurrentAd lambda.
     */
    @Volatile
    private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Each early exit reports one error and returns without creating a Moloco ad.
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
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading native ad for Moloco placement: $placementId")

        Moloco.createNativeAd(
            molocoMediationInfo,
            placementId,
            null,
        ) { ad, error ->
            if (ad == null) {
                // Falls back to a generic internal error when Moloco supplies none, so the
                // listener always receives an error.
                val cloudXError = error?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Moloco failed to create native ad"
                    )
                logger.e("Native ad create failed for Moloco placement $placementId: ${cloudXError.message}")
                listener?.onAdError(cloudXError)
                return@createNativeAd
            }

            // Stored before load so that onAdLoadSuccess can read it back from this field.
            nativeAd = ad

            val interactionListener = NativeAdInteractionAndLoadListener(placementId)
            // The same object is registered for interactions and for loading, so both kinds of
            // event share the captured placement ID.
            ad.setInteractionListener(interactionListener)
            ad.load(adm, interactionListener)
        }
    }

    override fun onAttachedToAdViewContainer() {
        // Only in in-ad-view mode; otherwise the wrapper was built with reportImpressionInternally
        // set, so each adapter uses exactly one impression path.
        if (isNativeInAdView) nativeAd?.handleImpression()
    }

    override fun destroy() {
        val placementId = getMolocoPlacementId(serverExtras)
        logger.d("Destroying native ad for Moloco placement: $placementId")

        nativeAd?.destroy()
        // After this, the isCurrentAd check of any wrapper created earlier returns false.
        nativeAd = null
        listener = null
    }

    private inner class NativeAdInteractionAndLoadListener(private val placementId: String) :
        AdLoad.Listener, NativeAd.InteractionListener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            // Reads the field, not molocoAd. Because the field is assigned before load, null here
            // means destroy ran before loading finished.
            val ad = nativeAd
            if (ad == null) {
                val msg = "Moloco onAdLoadSuccess fired but nativeAd was null (placement: $placementId)"
                logger.e(msg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(msg))
                return
            }
            val assets = ad.assets
            // An ad without assets is reported as an error instead of being wrapped.
            if (assets == null) {
                val msg = "Moloco native ad assets are null (placement: $placementId)"
                logger.e(msg)
                listener?.onAdError(CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(msg))
                return
            }
            logger.d("Native ad loaded for Moloco placement: $placementId")
            // isCurrentAd compares by identity, so it turns false once destroy clears the field or
            // a later load stores another ad.
            listener?.onNativeAdLoaded(
                MolocoCloudXNativeAd(
                    molocoNativeAd = ad,
                    molocoAssets = assets,
                    logger = logger,
                    isCurrentAd = { nativeAd === ad },
                    reportImpressionInternally = !isNativeInAdView,
                )
            )
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Native ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        /**
         * Reached from either impression path and forwarded as a single impression.
         */
        override fun onImpressionHandled() {
            logger.d("Native ad impression for Moloco placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onGeneralClickHandled() {
            logger.d("Native ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }
    }
}

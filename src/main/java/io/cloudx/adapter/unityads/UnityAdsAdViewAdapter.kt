/*
 * Loads one Unity Ads banner of standard, MREC or custom size and relays its load, show, click and
 * failure events to a CloudX ad-view listener. Each load first checks that the SDK is started and
 * that a placement ID exists. It then loads a banner carrying the bid markup and mediation info.
 * The view reaches the listener on the main thread only if the adapter was not destroyed and the
 * banner has not expired or been replaced in the meantime. Destroy sets the destroyed flag and
 * drops the banner and the listener.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

import java.util.concurrent.atomic.AtomicBoolean

internal class UnityAdsAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXAdViewAdapter() {

    /**
     * Holds the latest loaded banner; expiry and destroy clear it, and it is compared by identity
     * before the view is delivered.
     */
    private var bannerAd: BannerAd? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by destroy and reset at the start of each load; the success path checks it so that a
     * banner arriving after destroy is dropped.
     */
    private val destroyed = AtomicBoolean(false)

    private fun mediationInfo() = MediationInfo(
        /* name = */ "cloudx",
        /* version = */ sdkVersion,
        /* adapterVersion = */ "4.19.0.1",
    )

    override fun load(params: CloudXAdapterLoadParams) {
        // Reset here so an adapter used again after destroy can load.
        destroyed.set(false)

        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()

        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads placement ID is null or empty"
                )
            )
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")

        // Both named sizes map to fixed dimensions. For example, a custom size with w=728 and h=90
        // falls to the else branch and becomes BannerSize(728, 90).
        val bannerSize = when {
            adViewSize == CloudXAdViewSize.standard -> {
                // Standard banner: 320x50
                BannerSize(320, 50)
            }

            adViewSize == CloudXAdViewSize.MREC -> {
                // MREC: 300x250
                BannerSize(300, 250)
            }

            else -> {
                // Other sizes: use the requested dimensions
                BannerSize(adViewSize.w, adViewSize.h)
            }
        }

        // Each Unity impression is reported to CloudX as two events, display and then impression.
        val bannerShowListener = object : BannerShowListener {
            override fun onImpression(bannerAd: BannerAd) {
                logger.d("Banner ad shown for Unity Ads placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(bannerAd: BannerAd) {
                logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError) {
                logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        }

        val bannerConfig = BannerConfiguration.Builder(
            placementId, bannerSize, bannerShowListener
        ).withAdMarkup(adm).withMediationInfo(mediationInfo()).build()

        BannerAd.load(bannerConfig, object : LoadListener<BannerAd> {
            override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                if (unityAd != null && error == null) {
                    logger.d("Banner ad loaded for Unity Ads placement: $placementId")

                    // A banner that loads after destroy is neither stored nor reported.
                    if (destroyed.get()) {
                        logger.d("Ignoring loaded banner after adapter destroy for Unity Ads placement: $placementId")
                        return
                    }

                    bannerAd = unityAd

                    // Register expiration callback
                    unityAd.setOnAdExpired {
                        logger.d("Banner ad expired for Unity Ads placement: $placementId")
                        bannerAd = null
                    }

                    // Checks both conditions again on the main thread, because destroy or expiry
                    // may run between storing the banner and this posted block running.
                    mainHandler.post {
                        if (!destroyed.get() && bannerAd === unityAd) {
                            listener?.onAdLoaded(unityAd.view)
                        }
                    }
                } else {
                    logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // Falls back to an internal error when Unity returns neither a banner nor an
                    // error object.
                    listener?.onAdError(
                        error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "[Unity Ads] Unknown load error",
                        )
                    )
                }
            }
        })
    }

    override fun destroy() {
        // The placement ID is read only for the log line below.
        val unityAdsPlacementId = serverExtras.getUnityAdsPlacementId()
        logger.d("Destroying banner ad for Unity Ads placement: $unityAdsPlacementId")
        destroyed.set(true)
        bannerAd = null
        listener = null
    }
}

/*
 * Asks the Unity Ads SDK for a bid token for the requested ad format and passes it to the CloudX
 * bid request through the listener. Each call builds a token configuration tagged with CloudX
 * mediation info. The token then arrives later in a callback, which reports either an extras
 * bundle or an internal error.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.MediationInfo
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Builds a new mediation descriptor on each call, pairing the caller's CloudX SDK version with
     * the fixed adapter version string.
     */
    private fun mediationInfo(sdkVersion: String) = MediationInfo(
        /* name = */ "cloudx",
        /* version = */ sdkVersion,
        /* adapterVersion = */ "4.19.0.1",
    )

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val adFormat = params.adFormat

        val unityAdFormat = adFormat.toUnityAdFormat()

        val tokenConfiguration = TokenConfiguration.Builder(unityAdFormat)
            .withMediationInfo(mediationInfo(params.sdkVersion))
            .build()

        logger.d("Requesting Unity Ads bid token for format: ${adFormat.name}")

        // Returns before the token arrives, so callers must wait on the listener; each callback
        // run reports through exactly one of the two listener methods.
        UnityAds.getToken(tokenConfiguration) { token ->
            if (token != null) {
                logger.d("Bid token collected successfully")
                val extras = Bundle().apply {
                    putString("bid_token", token)
                }
                params.listener.onExtrasProvided(extras)
            } else {
                logger.e("Bid token is null")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Unity bid token is null",
                    )
                )
            }
        }
    }
}

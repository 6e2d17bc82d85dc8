package io.cloudx.adapter.unityads

import com.unity3d.ads.UnityAds

import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings = params.settings

        logger.d("updatePrivacySettings(hasUserConsent=${settings.hasUserConsent}, isDoNotSell=${settings.isDoNotSell})")

        // Each setting is forwarded only when non-null, so an unknown value leaves the Unity
        // setting unchanged.
        try {
            // Unity Ads: setUserConsent
            // hasUserConsent: true = consented, false = not consented
            settings.hasUserConsent?.let { hasConsent ->
                UnityAds.setUserConsent(hasConsent)
            }

            // Unity Ads: setUserOptOut = true means user has opted out
            // isDoNotSell: true = opt out, false = opt in
            settings.isDoNotSell?.let { isDoNotSell ->
                UnityAds.setUserOptOut(isDoNotSell)
            }
        } catch (exception: Exception) {
            // Failures are logged and swallowed so a privacy update never throws into the caller.
            logger.e("Failed to update Unity Ads privacy settings", exception)
        }
    }
}

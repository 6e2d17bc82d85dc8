/*
 * Reads Unity ids out of Bundles, maps CloudX formats to Unity's, and wraps Unity errors as CloudX
 * errors.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import com.unity3d.ads.AdFormat
import com.unity3d.ads.UnityAdsError
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** The Unity game id, from the init data. */
internal fun Bundle.getUnityAdsGameId(): String? = getString("game_id")

/** The Unity placement a bid serves, from the bid's server extras. */
internal fun Bundle.getUnityAdsPlacementId(): String? = getString("placement_id")

/** Banners and MRECs share Unity's banner format; formats the adapter doesn't declare have none. */
internal fun CloudXAdFormat.toUnityAdFormat(): AdFormat = when (this) {
    CloudXAdFormat.BANNER, CloudXAdFormat.MREC -> AdFormat.BANNER
    CloudXAdFormat.INTERSTITIAL -> AdFormat.INTERSTITIAL
    CloudXAdFormat.REWARDED -> AdFormat.REWARDED
    // For app open or native this throws IllegalArgumentException instead of returning a format,
    // so only the formats above can be passed.
    CloudXAdFormat.APP_OPEN, CloudXAdFormat.NATIVE -> throw IllegalArgumentException("Unity Ads has no $name format")
}

/** Unity errors carry only a message. */
internal fun UnityAdsError.toCloudXError(): CloudXError =
    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] $message")

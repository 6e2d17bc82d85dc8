/*
 * Helpers the Vungle adapters share: reading the placement from server extras, wrapping the
 * creative id as event extras, and mapping Vungle errors to SDK errors.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** The Vungle placement a bid serves, from the bid's server extras. */
internal fun Bundle.getVunglePlacementId(): String? = getString("placement_id")

/** The ad's creative id as extra info, or null when Vungle gave none. */
internal fun vungleCreativeIdExtras(ad: BaseAd): Bundle? =
    ad.creativeId?.takeIf { it.isNotBlank() }?.let { id -> Bundle(1).apply { putString("creative_id", id) } }

/** A play failure is a display failure; a load without an ad to serve is no fill. */
internal fun VungleError.convertToCloudXError(isPlayError: Boolean = false): CloudXError = when {
    // The play flag is checked before the code, so a NO_SERVE error raised during play is still
    // reported as a display failure.
    isPlayError -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
    // Every other load error becomes an internal error, and all three results carry the "[Vungle]
    // code: message" text.
    code == VungleError.NO_SERVE -> CloudXErrorCode.ADAPTER_NO_FILL
    else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
}.toCloudXError("[Vungle] $code: $errorMessage")

/*
 * Converts CloudX and BidMachine values for the adapter: ad formats, banner sizes, creative extras
 * from an auction result, error codes, and two reward flags read from a map and a bundle. Each
 * function is a stateless extension; inputs with no match give null, false or a generic error
 * code.
 */
@file:JvmName("BidMachineUtilsKt")

package io.cloudx.adapter.bidmachine

import android.os.Bundle
import io.bidmachine.AdsFormat
import io.bidmachine.banner.BannerSize
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.toCloudXError

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/**
 * Only the four listed formats map; any other CloudX format returns null.
 */
internal fun CloudXAdFormat.toBidMachineFormat(): AdsFormat? = when (this) {
    CloudXAdFormat.BANNER -> AdsFormat.Banner_320x50
    CloudXAdFormat.MREC -> AdsFormat.Banner_300x250
    CloudXAdFormat.INTERSTITIAL -> AdsFormat.Interstitial
    CloudXAdFormat.REWARDED -> AdsFormat.Rewarded
    else -> null
}

/**
 * Width and height must both equal a known size; a size matching only the standard width gives
 * null.
 */
internal fun CloudXAdViewSize.toBidMachineSize(): BannerSize? = when {
    w == CloudXAdViewSize.standard.w && h == CloudXAdViewSize.standard.h -> BannerSize.Size_320x50
    w == CloudXAdViewSize.MREC.w && h == CloudXAdViewSize.MREC.h -> BannerSize.Size_300x250
    else -> null
}

/**
 * Null for a null result or a null or blank creative id; otherwise a one-entry bundle under
 * "creative_id".
 */
internal fun AuctionResult?.creativeExtras(): Bundle? =
    this?.creativeId?.takeIf { it.isNotBlank() }?.let { id ->
        Bundle(1).apply { putString("creative_id", id) }
    }

/**
 * Only a Boolean true counts: a missing key or the string "true" both give false.
 */
internal fun Map<String, *>.rewardOnGrant(): Boolean = get(KEY_REWARD_ON_GRANT) == true

// Maps BidMachine error codes to CloudX error codes.
internal fun BMError.toCloudXError(): CloudXError = (when (code) {
        // Unlisted codes fall to ADAPTER_INTERNAL_ERROR; code 103 with message "x" gives no-fill
        // with info "[BidMachine] 103: x".
        100 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        102 -> CloudXErrorCode.ADAPTER_TIMEOUT
        103 -> CloudXErrorCode.ADAPTER_NO_FILL
        107 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        109, 200 -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        110 -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }).toCloudXError(
    info = "[BidMachine] $code: $message",
)

/**
 * The BidMachine code only appears in the info text, never in the error category.
 */
internal fun BMError.toDisplayError(): CloudXError = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
    info = "[BidMachine] $code: $message",
)

/**
 * A missing key reads as false.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

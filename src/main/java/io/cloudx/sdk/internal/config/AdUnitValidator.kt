package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult

/**
 * Maps a `Config.AdUnit` instance to its [AdType] equivalent.
 *
 * Uses an exhaustive `when` expression — the Kotlin compiler will fail to
 * compile this function if a new [Config.AdUnit] subclass is added without an
 * accompanying branch, ensuring this mapping stays in sync with the sealed
 * class hierarchy.
 */
@JvmSynthetic
internal fun Config.AdUnit.toAdType() = when (this) {
    is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
    is Config.AdUnit.AdView.Banner -> AdType.AdView.Banner
    is Config.AdUnit.Interstitial -> AdType.Interstitial
    is Config.AdUnit.AppOpen -> AdType.AppOpen
    is Config.AdUnit.Rewarded -> AdType.Rewarded
    is Config.AdUnit.Native -> AdType.Native
}

/**
 * Validates that an ad unit exists in the configuration and has the expected ad type.
 *
 * This validator ensures that:
 * 1. The ad unit ID exists in the configured ad units map
 * 2. The ad unit's type matches the expected ad type (Interstitial, AppOpen, Rewarded, AdView variants, Native)
 *
 * @param adUnitId The ad unit identifier to look up
 * @param expectedAdType The ad type being created
 * @return Success with the validated AdUnit, or Failure with detailed error
 */
@JvmSynthetic
internal fun Config.validateAdUnit(
    adUnitId: String,
    expectedAdType: AdType,
): CXResult<Config.AdUnit> {
    val adUnit = adUnits[adUnitId]

    createAdUnitError(this, adUnitId, adUnit, expectedAdType)?.let {
        return CXResult.Failure(it)
    }

    // Cannot be null here because a missing unit already returned a Failure above.
    return CXResult.Success(requireNotNull(adUnit) { "Required value was null." })
}

@JvmSynthetic
internal fun Config.validateInterstitialAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Interstitial> {
    val adUnit = adUnits[adUnitId]
    createAdUnitError(this, adUnitId, adUnit, AdType.Interstitial)?.let {
        return CXResult.Failure(it)
    }
    // The cast cannot fail: createAdUnitError returned null only if the unit exists and maps to
    // Interstitial.
    return CXResult.Success(adUnit as Config.AdUnit.Interstitial)
}

@JvmSynthetic
internal fun Config.validateAppOpenAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.AppOpen> {
    val adUnit = adUnits[adUnitId]
    createAdUnitError(this, adUnitId, adUnit, AdType.AppOpen)?.let {
        return CXResult.Failure(it)
    }
    // The cast holds because the check above passed only for a unit mapping to AppOpen.
    return CXResult.Success(adUnit as Config.AdUnit.AppOpen)
}

@JvmSynthetic
internal fun Config.validateRewardedAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Rewarded> {
    val adUnit = adUnits[adUnitId]
    createAdUnitError(this, adUnitId, adUnit, AdType.Rewarded)?.let {
        return CXResult.Failure(it)
    }
    // The cast holds because the check above passed only for a unit mapping to Rewarded.
    return CXResult.Success(adUnit as Config.AdUnit.Rewarded)
}

@JvmSynthetic
internal fun Config.validateAdViewAdUnit(
    adUnitId: String,
    expectedAdType: AdType,
): CXResult<Config.AdUnit.AdView> {
    // expectedAdType picks Banner or MREC; only AdView units map to those, so the cast below
    // holds. Any other type passed here fails the cast, not the check.
    val adUnit = adUnits[adUnitId]
    createAdUnitError(this, adUnitId, adUnit, expectedAdType)?.let {
        return CXResult.Failure(it)
    }
    return CXResult.Success(adUnit as Config.AdUnit.AdView)
}

@JvmSynthetic
internal fun Config.validateNativeAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Native> {
    val adUnit = adUnits[adUnitId]
    createAdUnitError(this, adUnitId, adUnit, AdType.Native)?.let {
        return CXResult.Failure(it)
    }
    // The cast holds because the check above passed only for a unit mapping to Native.
    return CXResult.Success(adUnit as Config.AdUnit.Native)
}

/**
 * Creates a detailed error for ad unit validation failures.
 *
 * Provides two distinct error scenarios:
 * 1. Ad unit not found - Lists all available ad units of the expected type
 * 2. Wrong ad type - Shows that the ID exists but for a different ad type
 *
 * Example error messages:
 * - "Ad unit 'my_interstitial' not found in SDK configuration. Available Interstitial ad units: [interstitial_main, interstitial_backup]."
 * - "Ad unit 'banner_123' exists but has wrong ad type. Requested: Interstitial, Actual: Banner."
 *
 * @param config The SDK configuration snapshot to search for the ad unit
 * @param adUnitId The ad unit ID being validated
 * @param foundAdUnit The ad unit instance if found, null if not found
 * @param expectedAdType The expected ad type for this creation request
 * @return A [CloudXError] with detailed diagnostic information, or null if validation passed
 */
private fun createAdUnitError(
    config: Config,
    adUnitId: String,
    foundAdUnit: Config.AdUnit?,
    expectedAdType: AdType
): CloudXError? {
    return if (foundAdUnit == null) {
        // Only units of the requested type are listed; an empty result renders as "[]".
        val availableAdUnits = config.adUnits.filter { it.value.toAdType() == expectedAdType }.keys
        CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
            "Ad unit '$adUnitId' not found in SDK configuration. Available ${expectedAdType.name} ad units: [${
                availableAdUnits.joinToString(
                    ", "
                )
            }]."
        )
    } else if (foundAdUnit.toAdType() != expectedAdType) {
        // Type names come from the AdType classes' simple names, so Banner and MREC are reported
        // separately.
        CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
            "Ad unit '$adUnitId' exists but has wrong ad type. Requested: ${expectedAdType::class.java.simpleName}, Actual: ${foundAdUnit.toAdType()::class.java.simpleName ?: "Unknown"}."
        )
    } else null
}

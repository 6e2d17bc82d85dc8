package io.cloudx.sdk.internal.config

public const val DEFAULT_REWARD_ON_GRANT_ENABLED: Boolean = false
const val DEFAULT_MAX_CONCURRENT_LOADS: Int = 2

const val DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS = 30_000

/**
 * 300_000 ms is five minutes.
 */
const val DEFAULT_TOKEN_MAX_AGE_MS: Long = 300_000L
val DEFAULT_TOKEN_STRATEGY: TokenStrategy = TokenStrategy.AFTER_INIT
/** Off by default. */
const val DEFAULT_TOKEN_PREFETCH_ENABLED: Boolean = false
const val DEFAULT_TOKEN_REFILL_ENABLED: Boolean = false

/**
 * 1_000 ms is one second.
 */
const val DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS: Long = 1_000L

// The arbiter is used only when the ad unit opts in and an endpoint is configured.
fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.arbiterEnabled && !arbiterEndpointUrl.isNullOrBlank()

// Ad unit value first, then the device-wide value, then the default;
// non-positive values mean "not set".
fun Config.resolveMaxConcurrentLoads(adUnit: Config.AdUnit): Int = when {
    // For example, an ad unit value of 0 and a device value of 3 give 3. If both are 0, the result
    // is 2.
    adUnit.maxConcurrentLoads > 0 -> adUnit.maxConcurrentLoads
    deviceConfig.maxConcurrentLoadsPerAdUnit > 0 -> deviceConfig.maxConcurrentLoadsPerAdUnit
    else -> DEFAULT_MAX_CONCURRENT_LOADS
}

// Post-bid reporting needs both the ad unit opt-in and a revenue endpoint.
fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean =
    adUnit.postBidEnabled && !sdkAdRevenueEndpointUrl.isNullOrBlank()

/*
 * Gathers the preload gates from the ad-cache config, the ad-unit config and a cache flag into one
 * value, with publisher targeting kept as a lambda rather than a stored flag.
 */
package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config

/**
 * Immutable copy of the preload-related config values that gate preloading.
 */
internal data class PreloadConfig(
    val globalEnabled: Boolean,
    val adUnitEnabled: Boolean,
    val commitRateFloorPct: Int,
    val cacheEnabled: Boolean,
    val hasPublisherTargeting: () -> Boolean = { false },
) {
    companion object {
        /**
         * hasPublisherTargeting calls publisherExtrasProvider again on each call, so it follows
         * later changes to the extras; with the default empty provider it returns false.
         */
        fun from(
            adCacheConfig: Config.AdCacheConfig,
            adUnit: Config.AdUnit,
            cacheEnabled: Boolean,
            publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        ): PreloadConfig = PreloadConfig(
            globalEnabled = adCacheConfig.preloadEnabled,
            adUnitEnabled = adUnit.preloadEnabled,
            commitRateFloorPct = adCacheConfig.preloadCommitRateFloorPct,
            cacheEnabled = cacheEnabled,
            hasPublisherTargeting = { publisherExtrasProvider().isNotEmpty() },
        )
    }
}

/*
 * Builds suppliers of per-ad-unit settings. The reader supplier resolves against the config
 * store's current config each time it is called, so config changes take effect without rebuilding
 * its callers. It looks up the ad unit by id, falls back to the last same-type entry it kept, then
 * derives the cache, concurrency, preload and show-timeout values. The fixed supplier keeps set
 * values, and the cache gate narrows any supplier to its cache flag.
 */
package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.config.toAdType
import java.util.concurrent.atomic.AtomicReference

/**
 * Per-ad-unit settings resolved from the current config on every read.
 */
internal data class AdUnitLiveSettings(
    val cacheEnabled: Boolean,
    val maxConcurrentLoads: Int,
    val preloadConfig: PreloadConfig,
    val showConfirmationTimeoutMs: Long,
) {
    companion object {
        fun reader(
            configStore: ConfigStore,
            adUnit: Config.AdUnit,
            preloadAllowed: Boolean,
            cacheBlockedByLoadPlan: Boolean = false,
            publisherExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        ): () -> AdUnitLiveSettings {
            // Last ad unit of the same ad type seen in config; used when the current
            // config has no matching entry.
            val liveAdUnitRef = AtomicReference(adUnit)
            return {
                val cfg = configStore.current.config
                // An entry whose ad type differs from the original is skipped, and the remembered
                // unit is used instead; that unit starts as the passed-in adUnit.
                val liveAdUnit = cfg.adUnits[adUnit.id]
                    ?.takeIf { it.toAdType() == adUnit.toAdType() }
                    ?.also(liveAdUnitRef::set)
                    ?: liveAdUnitRef.get()
                // Gated on the current config, so a switch to a load plan stops caching
                // at the next read when caching is blocked by load plans.
                val cacheEnabled = cfg.adCacheConfig.enabled &&
                    liveAdUnit.adCacheEnabled &&
                    !(cacheBlockedByLoadPlan && liveAdUnit.loadPlan != null)
                // When preloading is not allowed, both leading preload flags are false, but the
                // commit-rate floor and the cache flag still follow the current config.
                AdUnitLiveSettings(
                    cacheEnabled = cacheEnabled,
                    maxConcurrentLoads = cfg.resolveMaxConcurrentLoads(liveAdUnit),
                    preloadConfig = if (preloadAllowed)
                        PreloadConfig.from(
                            cfg.adCacheConfig,
                            liveAdUnit,
                            cacheEnabled,
                            publisherExtrasProvider,
                        )
                    else
                        PreloadConfig(false, false, cfg.adCacheConfig.preloadCommitRateFloorPct, cacheEnabled),
                    showConfirmationTimeoutMs = liveAdUnit.showConfirmationTimeoutMs(),
                )
            }
        }

        /**
         * Only the cache flag is re-evaluated on each call. The other three values are captured
         * once.
         */
        fun fixed(
            cacheEnabledProvider: () -> Boolean,
            maxConcurrentLoads: Int,
            preloadConfig: PreloadConfig,
            showConfirmationTimeoutMs: Long,
        ): () -> AdUnitLiveSettings = {
            AdUnitLiveSettings(cacheEnabledProvider(), maxConcurrentLoads, preloadConfig, showConfirmationTimeoutMs)
        }

        /**
         * Calls the reader on every check, so the gate follows config changes when it wraps a
         * reader supplier.
         */
        fun cacheGate(reader: () -> AdUnitLiveSettings): () -> Boolean = { reader().cacheEnabled }

        /**
         * Ad unit types other than interstitial, rewarded and app-open fall back to a 30-second
         * timeout.
         */
        private fun Config.AdUnit.showConfirmationTimeoutMs(): Long = when (this) {
            is Config.AdUnit.Interstitial -> showConfirmationTimeoutMillis
            is Config.AdUnit.Rewarded -> showConfirmationTimeoutMillis
            is Config.AdUnit.AppOpen -> showConfirmationTimeoutMillis
            else -> 30_000L
        }
    }
}

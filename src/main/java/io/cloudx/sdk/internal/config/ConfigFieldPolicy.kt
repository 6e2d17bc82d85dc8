package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork

/**
 * Only these five bidder fields are copied into the BidderHotView.
 */
internal fun Config.Bidder.hotView() =
    BidderHotView(
        softInitTimeoutMs = softInitTimeoutMs,
        bidRequestExtrasTimeoutMs = bidRequestExtrasTimeoutMs,
        tokenStrategy = tokenStrategy,
        tokenMaxAgeMs = tokenMaxAgeMs,
        connectorRevenueEnabled = connectorRevenueEnabled,
    )

/**
 * The config-apply field policy. It drives the diff/pin pass ([diff] / [pinCold]) and classifies
 * [Config] fields as [LIVE] (hot overwrites), [METADATA], [COLD] / [COLD_PARTS] or [IGNORED].
 *
 * Hot vs cold is decided at the leaf level where needed: e.g. `deviceConfig` is a LIVE field, but
 * its `test` and `debug` flags are masked out of the live view and reported as cold parts instead.
 */
internal object ConfigFieldPolicy {

    /**
     * LIVE getters compared by [diff]. Entries named in [METADATA] are listed here as well but are
     * skipped by [diff].
     */
    @Suppress("SpreadOperator")
    val LIVE: Map<String, (Config) -> Any?> = mapOf(
        "accountName" to Config::accountName,
        "country" to Config::country,
        "configPayload" to Config::configPayload,
        "auctionEndpointUrl" to Config::auctionEndpointUrl,
        "arbiterEndpointUrl" to Config::arbiterEndpointUrl,
        "arbiterTimeoutMs" to Config::arbiterTimeoutMs,
        "neftaInitUrl" to Config::neftaInitUrl,
        "sdkInitEndpointUrl" to Config::sdkInitEndpointUrl,
        "sdkBidReqEndpointUrl" to Config::sdkBidReqEndpointUrl,
        "sdkLoadSuccessEndpointUrl" to Config::sdkLoadSuccessEndpointUrl,
        "sdkLossEndpointUrl" to Config::sdkLossEndpointUrl,
        "sdkOrchestrationStartEndpointUrl" to Config::sdkOrchestrationStartEndpointUrl,
        "sdkMediatorAttemptEndpointUrl" to Config::sdkMediatorAttemptEndpointUrl,
        "sdkOrchestratorSelectionEndpointUrl" to Config::sdkOrchestratorSelectionEndpointUrl,
        "sdkImpressionEndpointUrl" to Config::sdkImpressionEndpointUrl,
        "sdkClickEndpointUrl" to Config::sdkClickEndpointUrl,
        "sdkRewardEndpointUrl" to Config::sdkRewardEndpointUrl,
        "sdkAdRevenueEndpointUrl" to Config::sdkAdRevenueEndpointUrl,
        "sdkGamAuctionResultEndpointUrl" to Config::sdkGamAuctionResultEndpointUrl,
        "sdkErrorEndpointUrl" to Config::sdkErrorEndpointUrl,
        "sdkMetricsEndpointUrl" to Config::sdkMetricsEndpointUrl,
        "sdkCrashEndpointUrl" to Config::sdkCrashEndpointUrl,
        "sdkLogEndpointUrl" to Config::sdkLogEndpointUrl,
        // Bidders are compared through their hot view, so cold bidder fields don't count here.
        "bidders" to { c: Config -> c.bidders.mapValues { (_, b) -> b.hotView() } },
        "adUnits" to Config::adUnits,
        "metrics" to Config::metrics,
        // `test` and `debug` are masked here; they are reported as cold parts by [diff].
        "deviceConfig" to { c: Config -> c.deviceConfig.copy(test = false, debug = false) },
        "remoteLogConfig" to Config::remoteLogConfig,
        "telemetryMetricsConfig" to Config::telemetryMetricsConfig,
        "telemetryEventsConfig" to Config::telemetryEventsConfig,
        "telemetryLogsConfig" to Config::telemetryLogsConfig,
        "adCacheConfig" to Config::adCacheConfig,
        "integrations" to Config::integrations,
        "tokenPrefetchEnabled" to Config::tokenPrefetchEnabled,
        "tokenRefillEnabled" to Config::tokenRefillEnabled,
        "inSessionConfigApplyEnabled" to Config::inSessionConfigApplyEnabled,
        "serverTimeMs" to Config::serverTimeMs,
        "rawJson" to Config::rawJson,
        "configRevision" to Config::configRevision,
    )

    /** Bookkeeping fields that [diff] never compares. */
    val METADATA: Set<String> = setOf("serverTimeMs", "rawJson", "configRevision")

    /** COLD top-level fields: reported as cold by [diff] and kept from the current config by [pinCold]. */
    val COLD: Map<String, (Config) -> Any?> = mapOf(
        "accountId" to Config::accountId,
        "mediators" to Config::mediators,
        "rewardOnGrantEnabled" to Config::rewardOnGrantEnabled,
    )

    /** `Config.Bidder` fields treated as cold. */
    val BIDDER_COLD_FIELDS: Set<String> = setOf("initData")

    /** Cold leaf paths surfaced by [diff] without diffing the whole subtree (see class kdoc). */
    val COLD_PARTS: Set<String> = setOf(
        "bidders.added", "bidders.initData",
        "deviceConfig.test", "deviceConfig.debug",
    )

    /** Paths that are classified as neither live nor cold. */
    val IGNORED: Set<String> = setOf(AD_UNITS_CACHE_TTL_MS)
    /**
     * This path appears only in [IGNORED]; [diff] never reads it.
     */
    const val AD_UNITS_CACHE_TTL_MS = "adUnits.cacheTtlMs"

    /** Cold leaf path names reported by [diff]. */
    const val BIDDERS_ADDED = "bidders.added"
    /**
     * These strings must stay identical to the entries in [COLD_PARTS], which lists the same paths
     * as literals.
     */
    const val BIDDERS_INIT_DATA = "bidders.initData"
    const val DEVICE_CONFIG_TEST = "deviceConfig.test"
    const val DEVICE_CONFIG_DEBUG = "deviceConfig.debug"

    /** Per-field diff over [LIVE] (minus [METADATA]), [COLD] and the cold parts; both lists sorted. */
    fun diff(old: Config, new: Config): ConfigDiff {

        // [LIVE] includes the [METADATA] keys, so they are filtered first; otherwise every fetch
        // would report `serverTimeMs` or `rawJson` as a hot change.
        val hot = LIVE
            .filterKeys { it !in METADATA }
            .filter { (_, get) -> !ConfigEquality.deepEquals(get(old), get(new)) }
            .keys.sorted()

        // The order of adds does not matter, since the list is sorted before it is returned.
        val cold = buildList {
            COLD.forEach { (name, get) ->
                if (!ConfigEquality.deepEquals(get(old), get(new))) add(name)
            }
            // This is a set difference, so only additions count as cold; a removed bidder shows up
            // only as a hot `bidders` change.
            if ((new.bidders.keys - old.bidders.keys).isNotEmpty()) add(BIDDERS_ADDED)
            // Only bidders present in both configs are checked, so a removed bidder or an added
            // one never triggers the `initData` entry by itself.
            val updatedSdkKeys = old.bidders
                .filter { (sdkKey, oldBidder) ->
                    val newBidder = new.bidders[sdkKey] ?: return@filter false
                    // deepEquals is used rather than `==` because `initData` holds Bundles, and
                    // Bundle does not compare by content.
                    !ConfigEquality.deepEquals(oldBidder.initData, newBidder.initData)
                }
            // One entry stands for any number of changed bidders. Two bidders with new `initData`
            // still add a single `bidders.initData`.
            if (updatedSdkKeys.isNotEmpty()) add(BIDDERS_INIT_DATA)
            // `deviceConfig` is compared in [LIVE] with both flags forced to false, so a change to
            // either flag appears only here as a cold part.
            if (old.deviceConfig.test != new.deviceConfig.test) add(DEVICE_CONFIG_TEST)
            if (old.deviceConfig.debug != new.deviceConfig.debug) add(DEVICE_CONFIG_DEBUG)
        }.sorted()

        // Both lists are sorted, so two diffs of the same change compare equal whatever the map
        // iteration order.
        return ConfigDiff(hot, cold)
    }

    /**
     * Returns [candidate] with the cold fields kept from [current]: `accountId`, `mediators`,
     * `rewardOnGrantEnabled` and `deviceConfig`'s `test` / `debug`. Each bidder's `initData` is
     * taken from [current] when present there, otherwise from [firstSeenInitData].
     */
    fun pinCold(
        current: Config,
        candidate: Config,
        firstSeenInitData: Map<AdNetwork, Bundle> = emptyMap(),
    ): Config = candidate.copy(
        accountId = current.accountId,
        bidders = candidate.bidders.mapValues { (sdkKey, bidder) ->
            val pinned =
                current.bidders[sdkKey]?.initData
                    ?: firstSeenInitData[sdkKey]
            // A null pin happens only for a bidder absent from current with no first-seen data;
            // that bidder keeps the candidate's own `initData`.
            if (pinned != null) bidder.copy(initData = pinned) else bidder
        },
        mediators = current.mediators,
        deviceConfig = candidate.deviceConfig.copy(
            test = current.deviceConfig.test,
            debug = current.deviceConfig.debug,
        ),
        rewardOnGrantEnabled = current.rewardOnGrantEnabled,
    )
}

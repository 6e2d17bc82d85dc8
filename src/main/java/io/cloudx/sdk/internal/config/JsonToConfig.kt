/*
 * Turns the init server's config body into a Config. jsonToConfig only wraps toConfig, which reads
 * the top-level fields and hands each nested object to a small converter; mediators are parsed
 * first because every ad unit's load plan is built from them. Absent nested objects are replaced
 * with empty ones through orEmpty, so each converter still applies its defaults. A missing ad unit
 * id or an unknown ad unit type throws JSONException and fails the whole parse.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryEventsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * These are defaults in milliseconds for fields that are absent or not numeric: 10 s per adapter
 * load and 3 s for a bid response, both per ad unit.
 */
private const val DEFAULT_ADAPTER_LOAD_TIMEOUT_MS = 10_000L
private const val DEFAULT_BID_RESPONSE_TIMEOUT_MS = 3_000L
/**
 * Per ad unit, 30 s between refreshes; an Int, unlike the Long timeouts.
 */
private const val DEFAULT_REFRESH_RATE_MS = 30_000
/**
 * Used for the top-level arbiterTimeoutMs.
 */
private const val DEFAULT_ARBITER_TIMEOUT_MS = 1_000L
/**
 * Used for each bidder's softInitTimeoutMs.
 */
private const val DEFAULT_SOFT_INIT_TIMEOUT_MS = 3_000L

/**
 * Parses the config the init server sends. Absent fields take their defaults; a body that is not
 * a JSON object, or an ad unit of an unknown type, fails the parse. The field names are those of
 * [Config]; ad units are a list whose `type` is the v2 format name.
 */
internal fun jsonToConfig(json: String): CXResult<Config> = try {
    // Any JSONException from the converters also ends here, and the failure is returned without
    // any tracking call.
    JSONObject(json).toConfig().toSuccess()
} catch (e: JSONException) {
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Invalid config: ${e.message}", e)
}

/**
 * The maps keep the last entry for a repeated key: two ad units with the same id, or two bidder
 * names that toAdNetwork maps to one network, leave only the later one. Endpoint URLs and other
 * optional strings are null when absent or empty. inSessionConfigApplyEnabled and serverTimeMs are
 * null when absent, and rawJson is always null here.
 */
private fun JSONObject.toConfig(): Config {
    // May be null; each ad unit's parseLoadPlan receives it as it is, null included, while Config
    // stores an empty list in its place.
    val mediators = parseMediators()
    return Config(
        accountId = optString("accountId"),
        accountName = optString("accountName"),
        country = optStringOrNull("country"),
        configPayload = optString("configPayload"),
        auctionEndpointUrl = optString("auctionEndpointUrl"),
        arbiterEndpointUrl = optStringOrNull("arbiterEndpointUrl"),
        arbiterTimeoutMs = optLong("arbiterTimeoutMs", DEFAULT_ARBITER_TIMEOUT_MS),
        neftaInitUrl = optStringOrNull("neftaInitUrl"),
        sdkInitEndpointUrl = optStringOrNull("sdkInitEndpointUrl"),
        sdkBidReqEndpointUrl = optStringOrNull("sdkBidReqEndpointUrl"),
        sdkLoadSuccessEndpointUrl = optStringOrNull("sdkLoadSuccessEndpointUrl"),
        sdkLossEndpointUrl = optStringOrNull("sdkLossEndpointUrl"),
        sdkOrchestrationStartEndpointUrl = optStringOrNull("sdkOrchestrationStartEndpointUrl"),
        sdkMediatorAttemptEndpointUrl = optStringOrNull("sdkMediatorAttemptEndpointUrl"),
        sdkOrchestratorSelectionEndpointUrl = optStringOrNull("sdkOrchestratorSelectionEndpointUrl"),
        sdkImpressionEndpointUrl = optStringOrNull("sdkImpressionEndpointUrl"),
        sdkClickEndpointUrl = optStringOrNull("sdkClickEndpointUrl"),
        sdkRewardEndpointUrl = optStringOrNull("sdkRewardEndpointUrl"),
        sdkAdRevenueEndpointUrl = optStringOrNull("sdkAdRevenueEndpointUrl"),
        sdkGamAuctionResultEndpointUrl = optStringOrNull("sdkGamAuctionResultEndpointUrl"),
        sdkErrorEndpointUrl = optStringOrNull("sdkErrorEndpointUrl"),
        sdkMetricsEndpointUrl = optStringOrNull("sdkMetricsEndpointUrl"),
        sdkCrashEndpointUrl = optStringOrNull("sdkCrashEndpointUrl"),
        sdkLogEndpointUrl = optStringOrNull("sdkLogEndpointUrl"),
        bidders = optJSONObject("bidders").entries { wireName, bidder ->
            wireName.toAdNetwork() to bidder.toBidder()
        }.toMap(),
        adUnits = optJSONArray("adUnits").objects().map { it.toAdUnit(mediators) }.associateBy { it.id },
        metrics = optJSONObject("metrics").entries { name, metric -> name to metric.toBundle() }.toMap(),
        mediators = mediators.orEmpty(),
        deviceConfig = optJSONObject("deviceConfig").orEmpty().toDeviceConfig(),
        remoteLogConfig = optJSONObject("remoteLogConfig")?.toRemoteLogConfig(),
        telemetryMetricsConfig = optJSONObject("telemetryMetricsConfig").orEmpty().toTelemetryMetricsConfig(),
        telemetryEventsConfig = optJSONObject("telemetryEventsConfig").orEmpty().toTelemetryEventsConfig(),
        telemetryLogsConfig = optJSONObject("telemetryLogsConfig").orEmpty().toTelemetryLogsConfig(),
        adCacheConfig = optJSONObject("adCacheConfig").orEmpty().let {
            // Caching, preloading and the commit-rate floor are all off or 0 unless the server
            // sets them.
            Config.AdCacheConfig(
                enabled = it.optBoolean("enabled", false),
                preloadEnabled = it.optBoolean("preloadEnabled", false),
                preloadCommitRateFloorPct = it.optInt("preloadCommitRateFloorPct", 0),
            )
        },
        integrations = optJSONObject("integrations").entries { name, settings -> name to settings.toBundle() }.toMap(),
        tokenPrefetchEnabled = optBoolean("tokenPrefetchEnabled", DEFAULT_TOKEN_PREFETCH_ENABLED),
        tokenRefillEnabled = optBoolean("tokenRefillEnabled", DEFAULT_TOKEN_REFILL_ENABLED),
        inSessionConfigApplyEnabled = if (has("inSessionConfigApplyEnabled")) optBoolean("inSessionConfigApplyEnabled") else null,
        serverTimeMs = if (has("serverTimeMs")) optLong("serverTimeMs") else null,
        rawJson = null,
        configRevision = ConfigRevision.fromJson(optJSONObject("configRevision")),
        rewardOnGrantEnabled = optBoolean("rewardOnGrantEnabled", DEFAULT_REWARD_ON_GRANT_ENABLED),
    )
}

/**
 * tokenStrategy must match an enum name exactly, case included; anything else falls back to
 * DEFAULT_TOKEN_STRATEGY. connectorRevenueEnabled is the one flag here that defaults to true, and
 * a missing initData gives an empty Bundle.
 */
private fun JSONObject.toBidder() = Config.Bidder(
    softInitTimeoutMs = optLong("softInitTimeoutMs", DEFAULT_SOFT_INIT_TIMEOUT_MS),
    bidRequestExtrasTimeoutMs = optLong("bidRequestExtrasTimeoutMs", DEFAULT_BID_REQUEST_EXTRAS_TIMEOUT_MS),
    tokenStrategy = TokenStrategy.entries.firstOrNull { it.name == optString("tokenStrategy") } ?: DEFAULT_TOKEN_STRATEGY,
    tokenMaxAgeMs = optLong("tokenMaxAgeMs", DEFAULT_TOKEN_MAX_AGE_MS),
    connectorRevenueEnabled = optBoolean("connectorRevenueEnabled", true),
    initData = optJSONObject("initData").orEmpty().toBundle(),
)

private fun JSONObject.toAdUnit(mediators: List<Config.Mediator>?): Config.AdUnit {
    // id is the only required common field, and it also serves as the name when name is absent.
    val id = getString("id")
    val name = optString("name", id)
    val loadPlan = parseLoadPlan(id, mediators)
    val arbiterEnabled = optBoolean("arbiterEnabled", false)
    val postBidEnabled = optBoolean("postBidEnabled", false)
    val maxConcurrentLoads = optInt("maxConcurrentLoads", 0)
    val adapterLoadTimeoutMillis = optLong("adapterLoadTimeoutMillis", DEFAULT_ADAPTER_LOAD_TIMEOUT_MS)
    val bidResponseTimeoutMillis = optLong("bidResponseTimeoutMillis", DEFAULT_BID_RESPONSE_TIMEOUT_MS)
    val bidRequestMaxRetries = optInt("bidRequestMaxRetries", 0)
    val adCacheEnabled = optBoolean("adCacheEnabled", false)
    val preloadEnabled = optBoolean("preloadEnabled", false)
    val cacheTtlMs = optInt("cacheTtlMs", 0)
    val refreshRateMillis = optInt("refreshRateMillis", DEFAULT_REFRESH_RATE_MS)
    val autoRefreshDisabled = optBoolean("autoRefreshDisabled", false)
    // Read for every type but passed only to the fullscreen ones below.
    val showConfirmationTimeoutMillis = optLong("showConfirmationTimeoutMillis", DEFAULT_FULLSCREEN_SHOW_CONFIRMATION_TIMEOUT_MS.toLong())
    // The type picks the subclass. Banner and mrec also take the refresh settings, and
    // interstitial, rewarded and app_open take the show confirmation timeout. Rewarded adds a
    // reward read from its reward object, with an empty label and 0 when absent, and native takes
    // only the common fields. An absent type reads as an empty string and, like any other unknown
    // name, throws JSONException.
    return when (val type = optString("type")) {
        "banner" -> Config.AdUnit.AdView.Banner(
            id, name, loadPlan, arbiterEnabled, postBidEnabled, maxConcurrentLoads, adapterLoadTimeoutMillis,
            bidResponseTimeoutMillis, bidRequestMaxRetries, adCacheEnabled, preloadEnabled, cacheTtlMs,
            refreshRateMillis, autoRefreshDisabled,
        )
        "mrec" -> Config.AdUnit.AdView.MREC(
            id, name, loadPlan, arbiterEnabled, postBidEnabled, maxConcurrentLoads, adapterLoadTimeoutMillis,
            bidResponseTimeoutMillis, bidRequestMaxRetries, adCacheEnabled, preloadEnabled, cacheTtlMs,
            refreshRateMillis, autoRefreshDisabled,
        )
        "interstitial" -> Config.AdUnit.Interstitial(
            id, name, loadPlan, arbiterEnabled, postBidEnabled, maxConcurrentLoads, adapterLoadTimeoutMillis,
            bidResponseTimeoutMillis, bidRequestMaxRetries, adCacheEnabled, preloadEnabled, cacheTtlMs,
            showConfirmationTimeoutMillis,
        )
        "rewarded" -> Config.AdUnit.Rewarded(
            id, name, loadPlan, arbiterEnabled, postBidEnabled, maxConcurrentLoads, adapterLoadTimeoutMillis,
            bidResponseTimeoutMillis, bidRequestMaxRetries, adCacheEnabled, preloadEnabled, cacheTtlMs,
            showConfirmationTimeoutMillis,
            optJSONObject("reward").orEmpty().let { CloudXReward(it.optString("label"), it.optInt("amount", 0)) },
        )
        "app_open" -> Config.AdUnit.AppOpen(
            id, name, loadPlan, arbiterEnabled, postBidEnabled, maxConcurrentLoads, adapterLoadTimeoutMillis,
            bidResponseTimeoutMillis, bidRequestMaxRetries, adCacheEnabled, preloadEnabled, cacheTtlMs,
            showConfirmationTimeoutMillis,
        )
        "native" -> Config.AdUnit.Native(
            id, name, loadPlan, arbiterEnabled, postBidEnabled, maxConcurrentLoads, adapterLoadTimeoutMillis,
            bidResponseTimeoutMillis, bidRequestMaxRetries, adCacheEnabled, preloadEnabled, cacheTtlMs,
        )
        else -> throw JSONException("Ad unit '$id' has unknown type '$type'")
    }
}

/**
 * Every device flag defaults to off and maxConcurrentLoadsPerAdUnit to 0.
 */
private fun JSONObject.toDeviceConfig() = Config.DeviceConfig(
    test = optBoolean("test", false),
    debug = optBoolean("debug", false),
    cachedInitEnabled = optBoolean("cachedInitEnabled", false),
    maxConcurrentLoadsPerAdUnit = optInt("maxConcurrentLoadsPerAdUnit", 0),
    optimisticLoadingEnabled = optBoolean("optimisticLoadingEnabled", false),
    omidInlineVideoEnabled = optBoolean("omidInlineVideoEnabled", false),
    inlineVideoMuteEnabled = optBoolean("inlineVideoMuteEnabled", false),
)

/**
 * Called only when remoteLogConfig is present, so an absent object leaves Config.remoteLogConfig
 * null; an unknown or absent minLevel name takes RemoteLogConfig's default level.
 */
private fun JSONObject.toRemoteLogConfig() = RemoteLogConfig(
    minLevel = CloudXLogLevel.entries.firstOrNull { it.name == optString("minLevel") } ?: RemoteLogConfig().minLevel,
)

/**
 * Each absent field keeps the value of a default-constructed TelemetryMetricsConfig. An absent
 * metrics object gives an empty map, and a metric without its own sampleRate samples at 1.0.
 */
private fun JSONObject.toTelemetryMetricsConfig(): TelemetryMetricsConfig {
    val defaults = TelemetryMetricsConfig()
    return TelemetryMetricsConfig(
        sendIntervalSeconds = optLong("sendIntervalSeconds", defaults.sendIntervalSeconds),
        maxQueueSize = optInt("maxQueueSize", defaults.maxQueueSize),
        sampleRate = optDouble("sampleRate", defaults.sampleRate),
        metrics = optJSONObject("metrics").entries { name, metric ->
            name to TelemetryMetricsConfig.Metric(metric.optDouble("sampleRate", 1.0))
        }.toMap(),
    )
}

/**
 * A present oncePerAuctionEvents array replaces the defaults entirely, so an empty array yields an
 * empty set; duplicate names collapse into one.
 */
private fun JSONObject.toTelemetryEventsConfig(): TelemetryEventsConfig {
    val defaults = TelemetryEventsConfig()
    return TelemetryEventsConfig(
        oncePerAuctionEvents = optJSONArray("oncePerAuctionEvents")?.let { events ->
            (0 until events.length()).map { events.getString(it) }.toSet()
        } ?: defaults.oncePerAuctionEvents,
        maxRetries = optInt("maxRetries", defaults.maxRetries),
        retryBaseDelaySeconds = optDouble("retryBaseDelaySeconds", defaults.retryBaseDelaySeconds),
        maxPendingStoreSizeBytes = optLong("maxPendingStoreSizeBytes", defaults.maxPendingStoreSizeBytes),
    )
}

/**
 * Same pattern as the metrics config: each absent field keeps the default-constructed value.
 */
private fun JSONObject.toTelemetryLogsConfig(): TelemetryLogsConfig {
    val defaults = TelemetryLogsConfig()
    return TelemetryLogsConfig(
        sendIntervalSeconds = optLong("sendIntervalSeconds", defaults.sendIntervalSeconds),
        maxBatchSize = optInt("maxBatchSize", defaults.maxBatchSize),
        maxQueueSize = optInt("maxQueueSize", defaults.maxQueueSize),
    )
}

/**
 * Beyond isNull, this also maps an empty string to null, so "" and an absent field read the same.
 */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).takeUnless { it.isEmpty() }

/**
 * Lets a converter run on an absent object and fill every field with its default.
 */
private fun JSONObject?.orEmpty(): JSONObject = this ?: JSONObject()

/**
 * An element that is not a JSON object throws JSONException and fails the parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/**
 * Only values that are JSON objects reach transform: for {"a": {}, "b": 5} only a is mapped, and b
 * is skipped silently.
 */
private fun <T> JSONObject?.entries(transform: (String, JSONObject) -> T): List<T> =
    if (this == null) emptyList() else keys().asSequence().mapNotNull { key -> optJSONObject(key)?.let { transform(key, it) } }.toList()

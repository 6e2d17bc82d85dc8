/*
 * Defines every operational metric the SDK reports, one subclass per metric. Each subclass fixes
 * its wire name through the constructor and its values through toJson. Classes take their
 * timestamp when built, while data objects carry no values and read the clock each time. Most
 * toJson bodies start a fresh JSONObject. SdkInitRequest, ArbiterRequest and BidRequest start from
 * TelemetryHttp.toJson instead, so the HTTP keys sit at the metric's top level. Payload strings go
 * through putPayload. originConfigPayload returns the config payload a metric's auction context
 * carries, and null for metrics without one.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.renderer.RendererTelemetryContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One operational metric for [MetricsTelemetryTracker]. [name] is the wire name: the key looked
 * up in the config's `metrics` map and the key the metric is grouped under when sent.
 * [toJson] writes the metric's values under camelCase keys; null values are left out.
 */
internal sealed class TelemetryMetric(val name: String) {

    /**
     * Wall-clock time the metric was made, in ms; an object case, shared by all its uses, gives
     * the time it is read.
     */
    open val timestamp: Long = System.currentTimeMillis()

    /**
     * The default writes an empty object, which is what every data object sends.
     */
    open fun toJson(): JSONObject = JSONObject()

    // SDK and adapter initialization.

    class SdkInitRequest(val http: TelemetryHttp) : TelemetryMetric("sdk_init_request") {
        // The metric's JSON is the HTTP measurement itself, with nothing added.
        override fun toJson(): JSONObject = http.toJson()
    }

    class AdapterInitAll(
        val initTotalTimeMs: Long,
        val adaptersCount: Int,
    ) : TelemetryMetric("adapter_init_all") {
        /**
         * Both values are primitives, so both keys are always present.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("initTotalTimeMs", initTotalTimeMs)
            .put("adaptersCount", adaptersCount)
    }

    /**
     * Only networkName and durationMs are required. A missing error or version leaves its key out
     * of the JSON.
     */
    class AdapterInit(
        val networkName: String,
        val durationMs: Long,
        val error: TelemetryError?,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapter_init") {
        /**
         * A null error means the init succeeded, and the "error" key is then absent.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("networkName", networkName)
            .put("durationMs", durationMs)
            .put("error", error?.toJson())
            .put("adapterVersion", adapterVersion)
            .put("networkSdkVersion", networkSdkVersion)
            .put("minimumSdkVersion", minimumSdkVersion)
            .put("adapterApiVersion", adapterApiVersion)
    }

    /** The adapter's init outlived its soft timeout; init goes on without waiting for it. */
    class AdapterInitSoftTimeout(
        val networkName: String,
        val softTimeoutMs: Long,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapter_init_soft_timeout") {
        /**
         * softTimeoutMs is the timeout that was outlived, not how long the init really took.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("networkName", networkName)
            .put("softTimeoutMs", softTimeoutMs)
            .put("adapterVersion", adapterVersion)
            .put("networkSdkVersion", networkSdkVersion)
            .put("minimumSdkVersion", minimumSdkVersion)
            .put("adapterApiVersion", adapterApiVersion)
    }

    /**
     * Unlike AdapterInit, the error here is required, so the key is always written.
     */
    class AdapterCompatibilityFailure(
        val networkName: String,
        val error: TelemetryError,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapter_compatibility_failure") {
        /**
         * The version keys are omitted when null, as in AdapterInit.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("networkName", networkName)
            .put("error", error.toJson())
            .put("adapterVersion", adapterVersion)
            .put("networkSdkVersion", networkSdkVersion)
            .put("minimumSdkVersion", minimumSdkVersion)
            .put("adapterApiVersion", adapterApiVersion)
    }

    /** An adapter or connector class was found but could not be loaded. */
    class AdapterDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric("adapter_discovery_failure") {
        /**
         * className is the class that failed to load, as found.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("className", className)
            .put("error", error.toJson())
    }

    /**
     * This is the mediator counterpart of AdapterInitAll.
     */
    class MediatorInitAll(
        val initTotalTimeMs: Long,
        val mediatorsCount: Int,
    ) : TelemetryMetric("mediator_init_all") {
        /**
         * Both keys are always present.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("initTotalTimeMs", initTotalTimeMs)
            .put("mediatorsCount", mediatorsCount)
    }

    /**
     * The keys and their types are written exactly as declared, including
     * mediatorSdkSupportedRangeEnd as an Int.
     */
    class MediatorInit(
        val mediatorName: String,
        val callTimeMs: Long,
        val error: TelemetryError?,
        val mediatorVersion: String?,
        val mediatorSdkVersion: String?,
        val mediatorSdkSupportedRangeStart: String?,
        val mediatorSdkSupportedRangeEnd: Int?,
    ) : TelemetryMetric("mediator_init") {
        /**
         * Null error and version fields drop their keys.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("mediatorName", mediatorName)
            .put("callTimeMs", callTimeMs)
            .put("error", error?.toJson())
            .put("mediatorVersion", mediatorVersion)
            .put("mediatorSdkVersion", mediatorSdkVersion)
            .put("mediatorSdkSupportedRangeStart", mediatorSdkSupportedRangeStart)
            .put("mediatorSdkSupportedRangeEnd", mediatorSdkSupportedRangeEnd)
    }

    /** A mediator class was found but could not be loaded. */
    class MediatorDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric("mediator_discovery_failure") {
        /**
         * Same shape as AdapterDiscoveryFailure, under a different wire name.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("className", className)
            .put("error", error.toJson())
    }

    // Config.

    class ConfigApplied(
        val source: String,
        val result: String,
        val generation: Int,
        val version: Long?,
        val hash: String?,
        val hotChanged: List<String>,
    ) : TelemetryMetric("config_applied") {
        /**
         * hotChanged always becomes an array, so an empty list sends [] rather than no key. A null
         * version or hash is omitted.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("source", source)
            .put("result", result)
            .put("generation", generation)
            .put("version", version)
            .put("hash", hash)
            .put("hotChanged", JSONArray(hotChanged))
    }

    /** Cold fields that changed in an applied config; they take effect only on the next start. */
    class ConfigDrift(
        val cold: List<String>,
        val generation: Int,
    ) : TelemetryMetric("config_drift") {
        /**
         * An empty cold list still sends an empty array.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("cold", JSONArray(cold))
            .put("generation", generation)
    }

    class ConfigCandidateRejected(
        val source: String,
        val cause: String,
    ) : TelemetryMetric("config_candidate_rejected") {
        /**
         * Both strings are required and written as given.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("source", source)
            .put("cause", cause)
    }

    // Bid tokens.

    class BidTokenCollectionAll(
        val requestDuration: Long,
        val adapterCount: Int,
    ) : TelemetryMetric("bid_token_collection_all") {
        /**
         * Totals for one token collection; the per-adapter details are in BidTokenCollection.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("requestDuration", requestDuration)
            .put("adapterCount", adapterCount)
    }

    /**
     * Unlike the other metrics, the error key here is "telemetryError".
     */
    class BidTokenCollection(
        val adapter: String,
        val requestDuration: Long,
        val telemetryError: TelemetryError?,
        val adapterVersion: String?,
        val adapterNetworkSdkVersion: String?,
        val adapterMinimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("bid_token_collection") {
        /**
         * A null error or version leaves its key out.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("adapter", adapter)
            .put("requestDuration", requestDuration)
            .put("telemetryError", telemetryError?.toJson())
            .put("adapterVersion", adapterVersion)
            .put("adapterNetworkSdkVersion", adapterNetworkSdkVersion)
            .put("adapterMinimumSdkVersion", adapterMinimumSdkVersion)
            .put("adapterApiVersion", adapterApiVersion)
    }

    /**
     * The three token-store metrics share one shape and differ only in wire name.
     */
    class TokenStoreHit(val networkName: String) : TelemetryMetric("token_store_hit") {
        override fun toJson(): JSONObject = JSONObject().put("networkName", networkName)
    }

    /**
     * Written only as the network name, like TokenStoreHit.
     */
    class TokenStoreStale(val networkName: String) : TelemetryMetric("token_store_stale") {
        override fun toJson(): JSONObject = JSONObject().put("networkName", networkName)
    }

    /**
     * Written only as the network name, like TokenStoreHit.
     */
    class TokenStoreMiss(val networkName: String) : TelemetryMetric("token_store_miss") {
        override fun toJson(): JSONObject = JSONObject().put("networkName", networkName)
    }

    // Loading.

    class MethodLoad(
        val durationMs: Long,
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String,
        val mediatorAttemptPayload: String,
        val error: TelemetryError?,
        /** A no-fill error's config payload: sent as the metric's config payload, not in toJson. */
        val noFillConfigPayload: String?,
    ) : TelemetryMetric("method_load") {
        /**
         * noFillConfigPayload is not written here; originConfigPayload returns it when auction is
         * null. Empty payload strings are skipped.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("durationMs", durationMs)
            .put("auction", auction?.toJson())
            .putPayload("auctionPayload", auctionPayload)
            .putPayload("mediatorAttemptPayload", mediatorAttemptPayload)
            .put("error", error?.toJson())
    }

    /**
     * A single duration, with no auction context.
     */
    class LoadToBid(val durationMs: Long) : TelemetryMetric("load_to_bid") {
        override fun toJson(): JSONObject = JSONObject().put("durationMs", durationMs)
    }

    /**
     * A single duration, with no auction context.
     */
    class BidToAuction(val durationMs: Long) : TelemetryMetric("bid_to_auction") {
        override fun toJson(): JSONObject = JSONObject().put("durationMs", durationMs)
    }

    class BidRequest(
        val http: TelemetryHttp,
        val auction: TelemetryAuctionContext?,
        val mediatorAttemptPayload: String,
    ) : TelemetryMetric("bid_request") {
        /**
         * The auction and payload are added onto the HTTP JSON, so all of these keys share one
         * level.
         */
        override fun toJson(): JSONObject = http.toJson()
            .put("auction", auction?.toJson())
            .putPayload("mediatorAttemptPayload", mediatorAttemptPayload)
    }

    /**
     * The HTTP measurement is the whole metric, as in SdkInitRequest.
     */
    class ArbiterRequest(val http: TelemetryHttp) : TelemetryMetric("arbiter_request") {
        override fun toJson(): JSONObject = http.toJson()
    }

    /**
     * The arbiter method's total time, kept apart from the ArbiterRequest HTTP call.
     */
    class MethodArbiter(val durationMs: Long) : TelemetryMetric("method_arbiter") {
        override fun toJson(): JSONObject = JSONObject().put("durationMs", durationMs)
    }

    /** Time the load waited for the adapter's init; [timedOut] when init had not ended by then. */
    class AdapterLoadWaitedOnInit(
        val networkName: String,
        val waitMs: Long,
        val timedOut: Boolean,
    ) : TelemetryMetric("adapter_load_waited_on_init") {
        /**
         * All three keys are always present; timedOut is false when init finished inside the wait.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("networkName", networkName)
            .put("waitMs", waitMs)
            .put("timedOut", timedOut)
    }

    class AdapterLoad(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String,
        val mediatorAttemptPayload: String,
        val bidPayload: String,
        val durationMs: Long,
        val error: TelemetryError?,
    ) : TelemetryMetric("adapter_load") {
        /**
         * The auction is required here, unlike MethodLoad, and the three payloads are skipped when
         * empty.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auction", auction.toJson())
            .putPayload("auctionPayload", auctionPayload)
            .putPayload("mediatorAttemptPayload", mediatorAttemptPayload)
            .putPayload("bidPayload", bidPayload)
            .put("durationMs", durationMs)
            .put("error", error?.toJson())
    }

    /**
     * The object is created once, so a stored timestamp would stamp every report with its first
     * load time. The getter reads the clock anew each time.
     */
    data object LoadRejectedAutoRefresh : TelemetryMetric("load_rejected_auto_refresh") {
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    /**
     * Same clock-per-read timestamp as LoadRejectedAutoRefresh.
     */
    data object LoadRejectedInflight : TelemetryMetric("load_rejected_inflight") {
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    /**
     * Same clock-per-read timestamp as LoadRejectedAutoRefresh.
     */
    data object LoadRejectedConcurrency : TelemetryMetric("load_rejected_concurrency") {
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    /**
     * Same clock-per-read timestamp as LoadRejectedAutoRefresh.
     */
    data object LoadServedCached : TelemetryMetric("load_served_cached") {
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    /**
     * A single duration per refresh.
     */
    class BannerRefresh(val durationMs: Long) : TelemetryMetric("banner_refresh") {
        override fun toJson(): JSONObject = JSONObject().put("durationMs", durationMs)
    }

    // Preloads and fills held by an ad unit coordinator.

    data object PreloadStarted : TelemetryMetric("preload_started") {
        /**
         * Same clock-per-read timestamp as the other data objects.
         */
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    data object PreloadCommitted : TelemetryMetric("preload_committed") {
        /**
         * Same clock-per-read timestamp as the other data objects.
         */
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    data object PreloadExpiredUnused : TelemetryMetric("preload_expired_unused") {
        /**
         * Same clock-per-read timestamp as the other data objects.
         */
        override val timestamp: Long get() = System.currentTimeMillis()
    }

    class PreloadSkipped(val reason: String) : TelemetryMetric("preload_skipped") {
        /**
         * The reason string is written as given.
         */
        override fun toJson(): JSONObject = JSONObject().put("reason", reason)
    }

    class PreloadDisabled(val commitRate: Double) : TelemetryMetric("preload_disabled") {
        /**
         * JSONObject.put throws for a NaN or infinite double, so commitRate must be finite.
         */
        override fun toJson(): JSONObject = JSONObject().put("commitRate", commitRate)
    }

    /** [network], [attempt] and [bid] are the fill's auction, mediator attempt and bid payloads. */
    class FillDeposited(
        val auctionContext: TelemetryAuctionContext,
        val network: String,
        val attempt: String,
        val bid: String,
        val inFlight: Boolean,
    ) : TelemetryMetric("fill_deposited") {
        /**
         * The auction context goes under "auctionContext", not "auction" as in the load metrics,
         * and empty payloads are omitted.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auctionContext", auctionContext.toJson())
            .putPayload("network", network)
            .putPayload("attempt", attempt)
            .putPayload("bid", bid)
            .put("inFlight", inFlight)
    }

    class FillAdopted(
        val auctionContext: TelemetryAuctionContext,
        val network: String,
        val attempt: String,
        val bid: String,
    ) : TelemetryMetric("fill_adopted") {
        /**
         * FillDeposited without inFlight.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auctionContext", auctionContext.toJson())
            .putPayload("network", network)
            .putPayload("attempt", attempt)
            .putPayload("bid", bid)
    }

    class FillExpiredUncommitted(
        val auctionContext: TelemetryAuctionContext,
        val network: String,
        val attempt: String,
        val bid: String,
        val reason: String,
    ) : TelemetryMetric("fill_expired_uncommitted") {
        /**
         * FillAdopted plus the expiry reason, which is always written.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auctionContext", auctionContext.toJson())
            .putPayload("network", network)
            .putPayload("attempt", attempt)
            .putPayload("bid", bid)
            .put("reason", reason)
    }

    /**
     * A loaded ad expired before it was shown. [openedAgo] tells whether the app stayed in the
     * foreground since the ad was held (null when unknown). Sent at once.
     */
    class AdExpired(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String,
        val mediatorAttemptPayload: String,
        val bidPayload: String,
        val openedAgo: Boolean?,
        val source: Source,
    ) : TelemetryMetric("ad_expired") {
        /**
         * A null openedAgo drops the key. The source is sent by its constant name.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auction", auction.toJson())
            .putPayload("auctionPayload", auctionPayload)
            .putPayload("mediatorAttemptPayload", mediatorAttemptPayload)
            .putPayload("bidPayload", bidPayload)
            .put("openedAgo", openedAgo)
            .put("source", source.name)

        /** Where the expiry was noticed. */
        enum class Source {
            // Renaming these constants changes the values sent, because source.name is what goes
            // on the wire.
            LoadPastDeadline,
            ShowPastDeadline,
            AdoptionPastDeadline,
            DestroyPastDeadline,
            StaleOnReload,
            TimerElapsed,
        }
    }

    // Shown ads and mediators.

    class TimeToFirstAd(val elapsedMs: Long) : TelemetryMetric("time_to_first_ad") {
        /**
         * elapsedMs is the only value sent.
         */
        override fun toJson(): JSONObject = JSONObject().put("elapsedMs", elapsedMs)
    }

    class AdapterError(
        val auctionContext: TelemetryAuctionContext,
        val licenseKey: String,
        val adapterName: String,
        val adapterVersion: String,
        val error: TelemetryError,
    ) : TelemetryMetric("adapter_error") {
        /**
         * adapterName goes through putPayload, so an empty name is omitted. adapterVersion and
         * licenseKey are written even when empty.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auctionContext", auctionContext.toJson())
            .put("licenseKey", licenseKey)
            .putPayload("adapterName", adapterName)
            .put("adapterVersion", adapterVersion)
            .put("error", error.toJson())
    }

    class AdapterDestroyed(
        val auctionContext: TelemetryAuctionContext,
        val adapterName: String,
        val destroyReason: String,
    ) : TelemetryMetric("adapter_destroyed") {
        /**
         * An empty adapterName is omitted, while destroyReason is always written.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auctionContext", auctionContext.toJson())
            .putPayload("adapterName", adapterName)
            .put("destroyReason", destroyReason)
    }

    /** A publisher's global ad-revenue listener threw. */
    class GlobalAdRevenueListenerError(
        val listenerClass: String,
        val error: TelemetryError,
    ) : TelemetryMetric("global_ad_revenue_listener_error") {
        /**
         * listenerClass is the listener's class name, as given.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("listenerClass", listenerClass)
            .put("error", error.toJson())
    }

    // Renderer.

    /**
     * A measurement ([durationMs]) or event ([message]) of the SDK's renderer, under the name the
     * renderer gives it; see `MetricsRendererTelemetry`.
     */
    class Renderer(
        metricName: String,
        val context: RendererTelemetryContext,
        val durationMs: Long? = null,
        val message: String? = null,
    ) : TelemetryMetric(metricName) {
        /**
         * The wire name comes from the caller, not from a constant. originConfigPayload has no
         * branch for this class, so it returns null. A null durationMs or message is left out.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("auctionId", context.auctionId)
            .put("adType", context.adType)
            .put("bidId", context.bidId)
            .put("creativeType", context.creativeType)
            .putPayload("auctionPayload", context.auctionPayload)
            .putPayload("bidPayload", context.bidPayload)
            .put("durationMs", durationMs)
            .put("message", message)
    }
}

/**
 * Config payload of the config the metric's auction ran under (a no-fill load's own payload when
 * it has no auction); null when the metric carries none, and the tracker's current one applies.
 */
internal fun originConfigPayload(metric: TelemetryMetric): String? = when (metric) {
    is TelemetryMetric.MethodLoad -> metric.auction?.configPayload ?: metric.noFillConfigPayload
    is TelemetryMetric.BidRequest -> metric.auction?.configPayload
    is TelemetryMetric.AdapterLoad -> metric.auction.configPayload
    is TelemetryMetric.AdExpired -> metric.auction.configPayload
    is TelemetryMetric.FillDeposited -> metric.auctionContext.configPayload
    is TelemetryMetric.FillAdopted -> metric.auctionContext.configPayload
    is TelemetryMetric.FillExpiredUncommitted -> metric.auctionContext.configPayload
    is TelemetryMetric.AdapterError -> metric.auctionContext.configPayload
    is TelemetryMetric.AdapterDestroyed -> metric.auctionContext.configPayload
    else -> null
}

/** Payload tokens are left out when empty, as in the event bodies. */
private fun JSONObject.putPayload(key: String, payload: String): JSONObject =
    if (payload.isNotEmpty()) put(key, payload) else this

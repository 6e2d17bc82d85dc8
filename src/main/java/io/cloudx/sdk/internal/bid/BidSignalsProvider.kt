/*
 * Builds the JSON bid request for one auction and returns it as a string. The top-level object
 * holds the auction id, the config payload token, the SDK block, a session block built from
 * session metrics and key-value state, and a load block. The load block is built from the ad unit
 * and format, optional publisher and Nefta data, adapter bid-request extras merged with
 * per-network readiness snapshots, adapter metadata, realized prices and bidder outcomes. Token
 * slots that the extras collector reports as emptied are gathered into one set and returned with
 * the JSON. The public entry point runs its work inside withIOContext.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterRequestReadinessProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.BidderSettings
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toV2Format
import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.util.toJsonObject
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.coroutines.coroutineContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects CloudX, adapter, and runtime bid-request signals and assembles the bid request payload,
 * together with the bidder token slots that were emptied while collecting adapter extras.
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayloadTokenProvider: () -> String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val realizedPriceStore: RealizedPriceStore? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    private val requestReadinessProviders: Map<AdNetwork, CloudXAdapterRequestReadinessProvider> = emptyMap(),
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val bidderInitData: Map<AdNetwork, Bundle> = emptyMap(),
    private val context: Context? = null,
    private val isConfigured: (AdNetwork) -> Boolean = { true },
) {

    private val logger = CXLogger.forComponent("BidSignalsProvider")

    // An explicit configPayloadToken wins over the injected provider. Adaptive constraints are
    // kept only for Banner ad types. The result carries the serialized JSON, a copy of the emptied
    // refill targets, and the adaptive request that was actually applied, which is null when none
    // was given or it was dropped.
    suspend fun createBidRequestPayload(
        auctionId: String,
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
        neftaService: CXNeftaService? = null,
        arbiterEnabled: Boolean = false,
        orchestrationId: String? = null,
        configPayloadToken: String? = null,
        adaptiveRequest: AdaptiveBannerRequest? = null,
    ): BidRequestPayload = withIOContext {
        // Shadows the parameter, so the provider lambda is called only when the caller passed
        // null.
        val configPayloadToken = configPayloadToken ?: configPayloadTokenProvider()
        // For example, an adaptive request passed with an interstitial type becomes null here, and
        // the warning below is logged.
        val effectiveAdaptiveRequest = adaptiveRequest?.takeIf { adType is AdType.AdView.Banner }
        if (adaptiveRequest != null && effectiveAdaptiveRequest == null) {
            logger.w("Inline constraints are only supported for banners; ignoring them for $adType")
        }

        val deviceInfo = deviceInfoProvider.deviceInfo
        val advertisingId = advertisingIdProvider.load()
        val metrics = sessionMetricsTracker.getMetrics()
        val sdkBlock = sdkBlockProvider.create().toJson()
        val sessionBlock = buildSessionBlock(metrics)
        // linkedSetOf keeps insertion order and ignores duplicate targets. buildLoadBlock adds to
        // it, and toSet() below copies it so the result does not share this mutable set.
        val emptiedRefillTargets = linkedSetOf<BidTokenRefillTarget>()
        val loadBlock = buildLoadBlock(
            adUnitId = adUnitId,
            adType = adType,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = arbiterEnabled,
            orchestrationId = orchestrationId,
            emptiedTokenSlots = emptiedRefillTargets,
            adaptiveRequest = effectiveAdaptiveRequest,
        )

        val payload = JSONObject().apply {
            put("id", auctionId)
            put("configPayload", configPayloadToken)
            put("sdk", sdkBlock)
            put("session", sessionBlock)
            put("load", loadBlock)
        }

        BidRequestPayload(
            payload.toString(),
            emptiedRefillTargets.toSet(),
            effectiveAdaptiveRequest,
        )
    }

    // Per-format depth lists only formats with a positive count. For example, banner=3 and every
    // other count at 0 gives {"banner":3}. Each count is narrowed with toInt().
    private fun buildSessionBlock(sessionMetrics: SessionMetrics): JSONObject {
        val depthByFormat = JSONObject().apply {
            if (sessionMetrics.bannerImpressionCount > 0) {
                put("banner", sessionMetrics.bannerImpressionCount.toInt())
            }
            if (sessionMetrics.mrecImpressionCount > 0) {
                put("mrec", sessionMetrics.mrecImpressionCount.toInt())
            }
            if (sessionMetrics.interstitialImpressionCount > 0) {
                put("interstitial", sessionMetrics.interstitialImpressionCount.toInt())
            }
            if (sessionMetrics.appOpenImpressionCount > 0) {
                put("app_open", sessionMetrics.appOpenImpressionCount.toInt())
            }
            if (sessionMetrics.rewardedImpressionCount > 0) {
                put("rewarded", sessionMetrics.rewardedImpressionCount.toInt())
            }
            if (sessionMetrics.nativeImpressionCount > 0) {
                put("native", sessionMetrics.nativeImpressionCount.toInt())
            }
        }

        return JSONObject().apply {
            put("depthByFormat", depthByFormat)
            // depthTotal and durationSeconds are always written, even when zero, unlike the
            // per-format entries above.
            put("depthTotal", sessionMetrics.totalImpressionCount.toInt())
            put("durationSeconds", sessionMetrics.durationSeconds)

            // User and app key-values. Either block is omitted when empty.
            val hashedUserId = SdkKeyValueState.getHashedUserId()
            // toMap() copies the current key-values, so the JSON is built from a fixed snapshot
            // rather than the live state.
            val userKvSnapshot = SdkKeyValueState.getUserKeyValues().toMap()
            val appKvSnapshot = SdkKeyValueState.getAppKeyValues().toMap()

            // The user object appears if either part is present. For example, a blank hashed id
            // with one user key-value yields user={"keyValues":{...}} and no hashedUserId.
            if (!hashedUserId.isNullOrBlank() || userKvSnapshot.isNotEmpty()) {
                put("user", JSONObject().apply {
                    if (!hashedUserId.isNullOrBlank()) {
                        put("hashedUserId", hashedUserId)
                    }
                    if (userKvSnapshot.isNotEmpty()) {
                        put("keyValues", JSONObject(userKvSnapshot))
                    }
                })
            }

            if (appKvSnapshot.isNotEmpty()) {
                put("appKeyValues", JSONObject(appKvSnapshot))
            }
        }
    }

    // Writes fields into a fresh object and adds any emptied token slots found while collecting
    // bidder signals to the caller's set. Optional sections are left out rather than written
    // empty.
    private suspend fun buildLoadBlock(
        adUnitId: String,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>,
        neftaService: CXNeftaService?,
        arbiterEnabled: Boolean,
        orchestrationId: String?,
        emptiedTokenSlots: MutableSet<BidTokenRefillTarget>,
        adaptiveRequest: AdaptiveBannerRequest?,
    ): JSONObject {
        // The same format string is written to the payload and reused for the native check below.
        val format = adType.toV2Format()
        return JSONObject().apply {
            put("adUnitId", adUnitId)
            put("format", format)
            adaptiveRequest?.let { put("adaptive", it.toJson()) }

            // Emit orchestrationId only when set; a blank value is treated as absent.
            orchestrationId?.takeIf { it.isNotBlank() }?.let { put("orchestrationId", it) }

            if (arbiterEnabled) {
                put("arbiterEnabled", true)
            }

            // Only AdView types carry a size, so full-screen formats get no w/h.
            if (adType is AdType.AdView) {
                put("w", adType.size.w)
                put("h", adType.size.h)
            }

            // Native requests always ask for the medium template.
            if (format == "native") {
                put("nativeRequirements", JSONObject().apply {
                    put("template", "medium")
                })
            }

            if (neftaService != null) {
                // Called once per built load block, and only when a Nefta service is supplied.
                val neftaState = neftaService.incrementAndSnapshotState()
                put("nefta", JSONObject().apply {
                    put("nuid", neftaState.nuid)
                    put("session_id", neftaState.sessionId)
                    put("ad_opportunity_id", neftaState.adOpportunityId)
                    put("session_start_time", neftaState.sessionStartTimestamp)
                })
            }

            // The publisher provider is invoked on every build. A null conversion result leaves
            // localExtraParameters out.
            val pubBidRequestExtrasJson = pubBidRequestExtrasProvider().toPubBidRequestExtrasJson()
            if (pubBidRequestExtrasJson != null) {
                put("localExtraParameters", pubBidRequestExtrasJson)
            }

            // The first value is the per-bidder signals object. The second is the emptied slot
            // set, merged into the shared set.
            val extrasResult = collectBidderSignals(adUnitId, adType)
            emptiedTokenSlots += extrasResult.second
            val bidderSignalsJson = extrasResult.first
            if (bidderSignalsJson.length() > 0) {
                put("bidderSignals", bidderSignalsJson)
            }

            val adaptersJson = collectAdapterMetadata()
            if (adaptersJson.length() > 0) {
                put("adapters", adaptersJson)
            }

            // Per-ad-unit realized-price snapshot; omitted when no fill has been recorded.
            collectGoogleWaterfallFills()?.let { put("googleWaterfall", it) }
            // Left out when the session tracker reports no bidder outcomes.
            collectBidderOutcomes()?.let { put("bidderOutcomes", it) }
        }
    }

    // Writes one object per tracked bidder. lastSuccessAgeMs and timeoutMs are written only when
    // non-null, and the failures array only when the bidder has at least one failure. Returns null
    // rather than an empty array, so the caller can skip the key.
    private fun collectBidderOutcomes(): JSONArray? {
        val outcomes = sessionMetricsTracker.getBidderLoadOutcomes()
        if (outcomes.isEmpty()) {
            return null
        }

        return JSONArray().apply {
            outcomes.forEach { outcome ->
                put(JSONObject().apply {
                    put("bidder", outcome.bidder)
                    outcome.lastSuccessAgeMs?.let { put("lastSuccessAgeMs", it) }
                    put("loadFailures", outcome.loadFailures)
                    put("renderFailures", outcome.renderFailures)
                    if (outcome.failures.isNotEmpty()) {
                        put("failures", JSONArray().apply {
                            outcome.failures.forEach { failure ->
                                put(JSONObject().apply {
                                    put("ageMs", failure.ageMs)
                                    put("stage", failure.stage)
                                    put("latencyMs", failure.latencyMs)
                                    put("errorCode", failure.errorCode)
                                    failure.timeoutMs?.let { put("timeoutMs", it) }
                                    put("format", failure.format)
                                })
                            }
                        })
                    }
                })
            }
        }
    }

    // Returns null when there is no store or it has no entries. Otherwise it lists every stored ad
    // unit, not only the one being requested, each with its last realized CPM and precision.
    private fun collectGoogleWaterfallFills(): JSONObject? {
        val entries = realizedPriceStore?.entries() ?: emptyMap()
        if (entries.isEmpty()) return null

        val fills = JSONArray().apply {
            for ((adUnitId, price) in entries) {
                put(JSONObject().apply {
                    put("adUnitId", adUnitId)
                    put("lastRealizedEcpm", price.cpm)
                    put("lastRealizedPrecision", price.precision)
                })
            }
        }
        return JSONObject().apply { put("fills", fills) }
    }

    // Starts from the adapter extras. It then overlays readiness snapshots for each configured
    // network that has a readiness provider, and finally normalizes the AppLovinWaterfall entry.
    // Returns the signals object paired with the slots the extras collector emptied.
    private suspend fun collectBidderSignals(
        adUnitId: String,
        adType: AdType,
    ): Pair<JSONObject, Set<BidTokenRefillTarget>> {
        val extrasResult = adapterBidRequestExtrasCollector.collect(
            adUnitId,
            adType.toCloudXAdFormat(),
        )
        // Networks whose extras convert to an empty object get no key at all.
        val signalsResult = JSONObject().apply {
            for ((network, extras) in extrasResult.extras) {
                val extrasJson = extras.toJsonObject()
                if (extrasJson.length() > 0) {
                    put(network.toBidRequestString(), extrasJson)
                }
            }
        }
        // BidderSettings found in the coroutine context decides whether a network is configured.
        // Only without it does the constructor lambda apply, which defaults to true.
        for ((network, provider) in requestReadinessProviders) {
            val effectiveSettings = coroutineContext[BidderSettings.Key]
            val isNetworkConfigured = effectiveSettings?.isConfigured(network) ?: isConfigured(network)
            if (!isNetworkConfigured) {
                continue
            }

            // The context is checked only once a configured network with a provider is reached. A
            // missing context then throws IllegalArgumentException, which propagates out of
            // createBidRequestPayload.
            val resolvedContext = context
                ?: throw IllegalArgumentException("Context is required when request readiness providers are configured")
            // Server extras come from that network's init data, or an empty Bundle when none was
            // supplied.
            val params = AdapterParamsFactory.createBidExtrasParams(
                context = resolvedContext,
                adUnitId = adUnitId,
                adFormat = adType.toCloudXAdFormat(),
                serverExtras = bidderInitData[network] ?: Bundle.EMPTY,
                listener = AdapterParamsFactory.noOpBidExtrasListener,
                component = "${network.networkName}RequestReadiness",
            )
            // A throwing snapshot is logged and treated as no readiness, so other networks are
            // still processed.
            val readiness = runCatching { provider.snapshot(params) }
                .onFailure { error ->
                    logger.w("Failed to inspect ${network.networkName} readiness", error)
                }
                .getOrNull()
            // The coordinator observes the waterfall readiness even when it is null. The adapter's
            // own ready/configRevision fields are then cleared, so only a readiness snapshot can
            // supply them.
            if (network == AdNetwork.AppLovinWaterfall) {
                waterfallStartCoordinator?.observe(readiness)
                signalsResult.optJSONObject(network.toBidRequestString())?.let { bidderObject ->
                    bidderObject.remove("ready")
                    bidderObject.remove("configRevision")
                }
            }
            if (readiness == null) {
                continue
            }

            // For the waterfall network, a failing conversion skips that network. For other
            // networks, a conversion exception propagates to the caller.
            val signals = if (network == AdNetwork.AppLovinWaterfall) {
                runCatching { readiness.toJsonObject() }.getOrNull()
                    ?: continue
            } else {
                readiness.toJsonObject()
            }
            if (signals.length() <= 0) {
                continue
            }
            val bidderKey = network.toBidRequestString()
            // Readiness keys overwrite same-named extras keys. For example, extras {a:1,b:2}
            // merged with readiness {b:3} give {a:1,b:3}.
            val bidderSignals = signalsResult.optJSONObject(bidderKey) ?: JSONObject()
            val signalKeys = signals.keys()
            while (signalKeys.hasNext()) {
                val signalKey = signalKeys.next()
                bidderSignals.put(signalKey, signals.get(signalKey))
            }
            signalsResult.put(bidderKey, bidderSignals)
        }

        // ready and configRevision survive only when ready equals Boolean true and configRevision
        // is a non-blank String; otherwise both are removed. For example, ready=true with revision
        // "" loses both, and ready=false with revision "r1" also loses both. The waterfall key is
        // dropped if nothing else remains.
        val appLovinWaterfallKey = AdNetwork.AppLovinWaterfall.toBidRequestString()
        signalsResult.optJSONObject(appLovinWaterfallKey)?.let { bidderSignals ->
            val configRevision = bidderSignals.opt("configRevision") as? String
            val hasReadyField = bidderSignals.opt("ready") == true
            if (hasReadyField && configRevision.isNullOrBlank()) {
                bidderSignals.remove("ready")
                bidderSignals.remove("configRevision")
            } else if (!hasReadyField) {
                bidderSignals.remove("ready")
                bidderSignals.remove("configRevision")
            }
            if (bidderSignals.length() == 0) {
                signalsResult.remove(appLovinWaterfallKey)
            }
        }
        // The emptied slots come only from the extras collector. The readiness pass adds none.
        return signalsResult to extrasResult.emptiedSlots
    }

    // Writes one JSON entry per adapter returned by the resolver, in the order it returns them.
    private fun collectAdapterMetadata(): JSONArray = JSONArray().apply {
        adapterMetadataResolver.resolve().forEach { adapter ->
            put(adapter.toJsonObject())
        }
    }
}

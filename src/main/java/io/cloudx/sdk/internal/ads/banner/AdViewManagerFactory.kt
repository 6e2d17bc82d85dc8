/*
 * Builds the banner loading and display pipeline for one ad unit per call, and picks the banner
 * adapter that renders each winning bid. createAdViewManager wires four parts in order: an
 * AuctionCoordinator, a bidding CXAdLoader that wraps each winning bid, a LoadPlanRouter that
 * chooses between that loader and an orchestrator loader by load plan, and the AdViewManager that
 * drives them. Adapters are not built during the auction. Each AdViewAdapterWrapper holds a
 * createBannerAdapter lambda that calls createAdapter with the wrapper's listener. Some settings
 * are fixed at construction (refresh rate, auto-refresh flag, initial plan). Others are lambdas
 * that read configStore each time they run.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorAdViewWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds dependencies shared by every ad unit; each createAdViewManager call builds a fresh
 * coordinator, loaders and manager from them. Optional collaborators default to null or no-op
 * values and are passed on unchanged, and currentAdapterReady defaults to reporting every network
 * as ready.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
    private val mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {
    /**
     * Creates [AdViewManager] for an ad unit, with its own [AdLoader].
     */
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType.AdView,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adaptiveRequestProvider: () -> AdaptiveBannerRequest? = { null },
        allowFillTransfer: Boolean = true,
    ): AdViewManager {
        // Starting refresh interval in seconds, for example 30000 ms gives 30; later intervals
        // come from liveSettings.refreshSeconds through the provider passed to AdViewManager.
        val defaultRefreshRateSeconds = adUnit.refreshRateMillis / 1000
        // Only its refreshSeconds and autoRefreshDisabled method references are used, so
        // AdViewManager can re-read them on each use instead of keeping the values fixed at
        // creation.
        val liveSettings = AdViewLiveSettings(configStore, adUnit)
        // The same size is used for auction-side adapter creation and for mediator wrappers, so
        // both paths render into a slot of one size.
        val adViewSize = adType.size
        // Each ad unit gets its own coordinator and bid API built from this context and adUnit.
        // loadSnapshotProvider is a lambda, so every auction reads the configStore snapshot
        // current at that moment rather than at construction.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            bidApi = createBidApi(
                appContext = context,
                configStore = configStore,
                adUnit = adUnit,
                eventTelemetryTracker = eventTelemetryTracker,
                configSignalSink = configSignalSink,
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            adaptiveRequestProvider = adaptiveRequestProvider,
            loadSnapshotProvider = {
                io.cloudx.sdk.internal.ads.AuctionLoadSnapshot.from(
                    store = configStore,
                    adUnitId = adUnit.id,
                    adType = adType,
                )
            },
            metricsTelemetryTracker = metricsTelemetryTracker,
        )

        // The bidding loader turns each BidContext into a LoadedAd. Placement and custom data are
        // read when a bid is wrapped, not when the manager is built. A bid is marked
        // non-transferable when it is native, meaning a CloudX NATIVE creative or an
        // adapter-network bid with native markup type; these are the same two cases createAdapter
        // routes to NativeAdViewBridge. Only CloudX VAST creatives suspend refresh while
        // displayed. A bid context without a start gate gets a fresh NetworkRequestStartGate. The
        // adapter config revision is read from configStore.initial, while optimistic loading reads
        // configStore.current on each call.
        val singleAdapterLoader: CXAdLoader<AdViewWrapper> = CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext ->
                val bid = bidContext.bid
                val isNativeAd = bid.adNetwork == AdNetwork.CloudX && bid.creativeType == CreativeType.NATIVE
                val isNativeAdFromAdapter = bid.adNetwork != AdNetwork.CloudX && bid.mtype == OpenRtbMarkupType.Native

                val cloudXAd: CloudXAd = bidContext.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = placementProvider(),
                )

                LoadedAd(
                    AdViewAdapterWrapper(
                        ad = cloudXAd,
                        customData = customDataProvider(),
                        adLifecycleTracker = AdLifecycleTracker(
                            trackingContext = bidContext.toAdLifecycleTrackingContext(),
                            sessionMetricsTracker = sessionMetricsTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            realizedPriceFeed = realizedPriceFeed,
                        ),
                        bidPayload = bidContext.bidPayload,
                        adViewContainer = adViewContainer,
                        suspendsRefreshWhileDisplayed = bid.adNetwork == AdNetwork.CloudX && bidContext.bid.creativeType == CreativeType.VAST,
                        transferable = !(isNativeAd || isNativeAdFromAdapter),
                        networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate(),
                        createBannerAdapter = { listener ->
                            createAdapter(
                                context = context,
                                bidContext = bidContext,
                                adViewSize = adViewSize,
                                adType = adType,
                                adUnitName = adUnit.name,
                                listener = listener,
                            )
                        },
                        ttl = bid.effectiveTtl,
                        bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                    ),
                    cloudXAd,
                )
            },
            waterfallStartCoordinator = waterfallStartCoordinator,
            optimisticLoadingEnabledProvider = { configStore.current.config.deviceConfig.optimisticLoadingEnabled },
            currentAdapterConfigRevision = { network ->
                configStore.initial.config.bidders[network]?.initData?.getString("configRevision")
            },
            currentAdapterReady = currentAdapterReady,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )

        // Load requests go through LoadPlanRouter, which creates an orchestrator loader
        // for the ad unit's load plan and otherwise uses the bidding loader.
        val mediatorAdViewWrapperFactory = MediatorAdViewWrapperFactory(context, mediatorFactories)
        // The router starts from adUnit.loadPlan. orchestratorFor builds a new
        // OrchestratorAdLoader for a given plan, reusing singleAdapterLoader as its bidding path,
        // so both routes share one auction coordinator. Each mediator wrapper reads placement and
        // custom data when it is created, and each orchestrator gets its own TimeProviderService.
        val adLoader = LoadPlanRouter(
            cxAdLoader = singleAdapterLoader,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
            },
            orchestratorFor = { adaptivePlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = adType,
                    loadPlan = adaptivePlan,
                    cxAdLoader = singleAdapterLoader,
                    createMediatorWrapper = { attempt, tracker ->
                        mediatorAdViewWrapperFactory.create(
                            adUnitId = adUnit.id,
                            size = adViewSize,
                            attempt = attempt,
                            tracker = tracker,
                            container = adViewContainer,
                            placement = placementProvider(),
                            customData = customDataProvider(),
                        )
                    },
                    createMediatorAdLifecycleTracker = { ctx, payload, outcome ->
                        MediatorAdLifecycleTracker(
                            attemptContext = ctx,
                            adType = adType,
                            sessionMetricsTracker = sessionMetricsTracker,
                            eventTelemetryTracker = eventTelemetryTracker,
                            metricsTelemetryTracker = metricsTelemetryTracker,
                            impressionRegistry = orchestratorImpressionRegistry,
                            mediatorAttemptPayload = payload,
                            orchestrationOutcome = outcome,
                        )
                    },
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = TimeProviderService(),
                    loadSnapshotProvider = {
                        io.cloudx.sdk.internal.ads.AuctionLoadSnapshot.from(
                            store = configStore,
                            adUnitId = adUnit.id,
                            adType = adType,
                        )
                    },
                )
            },
            initialPlan = adUnit.loadPlan,
        )
        // allowFillTransferProvider is true only when the caller allowed fill transfer and the
        // unit has no load plan in the current config. When the unit is missing from the current
        // config, adUnit's own plan is checked instead. Example: allowFillTransfer true with a
        // current plan present gives false. With the plan null, the result follows
        // allowFillTransfer.
        return AdViewManager(
            adUnitId = adUnit.id,
            adType = adType,
            adLoader = adLoader,
            bannerVisibility = bannerVisibility,
            refreshSeconds = defaultRefreshRateSeconds,
            refreshSecondsProvider = liveSettings::refreshSeconds,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            autoRefreshDisabledProvider = liveSettings::autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            allowFillTransfer = allowFillTransfer,
            optimisticLoadingEnabledProvider = { configStore.current.config.deviceConfig.optimisticLoadingEnabled },
            allowFillTransferProvider = {
                allowFillTransfer && (configStore.current.config.adUnits[adUnit.id] ?: adUnit).loadPlan == null
            },
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            liveSettings =
                AdUnitLiveSettings.reader(configStore, adUnit, false, true),
            adViewContainer = adViewContainer,
        )
    }

    /**
     * Creates banner adapter for [bidContext].
     */
    @Suppress("SameParameterValue")
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        // The bid's network and markup decide among four routes: CloudX native, other CloudX
        // creatives, adapter-network native, and adapter-network banner.
        val bid = bidContext.bid
        return if (bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid without creativeType fails here with IllegalArgumentException, so no
            // adapter is created for it.
            val creativeType = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // Native CloudX ads are rendered through CloudXRendererNativeAdapter;
            // other creative types go to the renderer banner factory.
            if (creativeType == CreativeType.NATIVE) {
                // One telemetry instance serves both the parse-error reports below and the native
                // adapter factory, so every event for this bid carries the same auction context.
                val rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(bid, bidContext.auctionId, adType.name, bidContext.auctionPayload),
                )
                // Parse and validation failures arrive as IllegalStateException. A failure with a
                // cause is reported as parse_failure, and one without a cause as
                // no_renderable_asset. The original exception is then rethrown, so the caller
                // still sees the failure. Other exception types pass through without telemetry.
                val assets = try {
                    CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                } catch (e: IllegalStateException) {
                    // Report why parsing failed, then rethrow.
                    val reason = if (e.cause != null) "parse_failure" else "no_renderable_asset"
                    rendererTelemetry.track(rendererTelemetryEvent = "renderer_native_parse_error", rendererTelemetryMessage = reason)
                    throw e
                }
                // Renderability depends on adViewSize: title and CTA count in any size;
                // body text and the main image only count outside .standard.
                val hasImage = assets.mainImageUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { RendererClickUrlPolicy.toImageUrl(it) } != null
                // Title or CTA count as text in any slot; body counts only outside standard.
                // hasImage needs a non-blank mainImageUrl that RendererClickUrlPolicy.toImageUrl
                // maps to a non-null value. Example: assets with only a body and a valid image
                // fail in a standard slot (hasText false, image ignored) but pass in any other
                // size.
                val hasText = !assets.title.isNullOrBlank() ||
                    !assets.callToAction.isNullOrBlank() ||
                    (adViewSize != CloudXAdViewSize.standard && !assets.body.isNullOrBlank())
                val renderable = hasText || (hasImage && adViewSize != CloudXAdViewSize.standard)
                if (!renderable) {
                    rendererTelemetry.track(
                        rendererTelemetryEvent = "renderer_native_parse_error",
                        rendererTelemetryMessage = "not_renderable_in_slot",
                    )
                    // error throws IllegalStateException after the not_renderable_in_slot event is
                    // tracked, so the rejection is recorded before the load fails.
                    error("CloudX native bid is not renderable in a $adViewSize slot")
                }
                // The explicit return leaves createAdapter early, skipping the renderer banner
                // factory below. This route passes the given context, whereas the adapter-network
                // native route uses applicationContext.
                return NativeAdViewBridge(
                    adViewParams = AdapterParamsFactory.createAdViewParams(
                        context = context,
                        adUnitId = bidContext.adUnitId,
                        adm = bid.adm,
                        serverExtras = bid.adapterExtras,
                        localExtras = emptyMap(),
                        adViewSize = adViewSize,
                        listener = listener,
                        component = "CloudXRendererNativeInBanner",
                    ),
                    nativeFactory = CloudXRendererNativeAdapterFactory(rendererTelemetry),
                )
            }
            // All non-native CloudX creatives go to the renderer banner factory with a fresh
            // telemetry object. The OMID inline-video and mute flags are read from
            // configStore.current each time an adapter is created.
            adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                listener = listener,
                creativeType = creativeType,
                playerConfig = bid.playerConfig,
                adSize = adViewSize,
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(bid, bidContext.auctionId, adType.name, bidContext.auctionPayload),
                ),
                loggingAuctionId = bid.id,
                adomain = bid.adomain,
                omidInlineVideoEnabled = configStore.current.config.deviceConfig.omidInlineVideoEnabled,
                inlineVideoMuteEnabled = configStore.current.config.deviceConfig.inlineVideoMuteEnabled,
            )
        } else if (bid.mtype == OpenRtbMarkupType.Native) {
            // Adapter-network native bid in a banner container is rendered
            // through NativeAdViewBridge.
            val factory = adapterFactories.nativeAds[bid.adNetwork]
                ?: error("No native ad factory registered for '${bid.networkNameRaw}' — required for native-in-banner routing")
            // The native factory is looked up by network, and a missing entry throws
            // IllegalStateException naming the raw network name. The bridge is built with the
            // application context and a component label derived from the network name.
            NativeAdViewBridge(
                adViewParams = AdapterParamsFactory.createAdViewParams(
                    context = context.applicationContext,
                    adUnitId = bidContext.adUnitId,
                    adm = bid.adm,
                    serverExtras = bid.adapterExtras,
                    localExtras = emptyMap(),
                    adViewSize = adViewSize,
                    listener = listener,
                    component = "${bid.adNetwork.networkName}BannerAdapter",
                ),
                nativeFactory = factory,
            )
        } else {
            // A network with no registered banner factory throws NullPointerException at the !!
            // operator instead of producing an adapter.
            adapterFactories.banners[bid.adNetwork]!!
                .create(
                    params = AdapterParamsFactory.createAdViewParams(
                        context = context,
                        adUnitId = bidContext.adUnitId,
                        adm = bid.adm,
                        serverExtras = bid.adapterExtras,
                        localExtras = emptyMap(),
                        adViewSize = adViewSize,
                        listener = listener,
                        component = "${bid.adNetwork.networkName}BannerAdapter",
                    ),
                )
        }
    }
}

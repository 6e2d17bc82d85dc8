/*
 * Assembles, for one native ad unit at a time, the chain that turns an auction into a renderable
 * native ad and hands it to a NativeManager. createNativeManager builds an AuctionCoordinator for
 * bidding and wraps it in a CXAdLoader, whose per-bid callback produces a NativeAdapterWrapper. A
 * LoadPlanRouter sits on top and can hand loads to an OrchestratorAdLoader that runs mediator
 * attempts from the unit's load plan. Each wrapper defers building its network adapter until it
 * calls back into createAdapter, which uses the in-house renderer for CloudX bids and a registered
 * factory for any other network. The trackers, time provider and config store held here are shared
 * by every manager this factory builds.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.bid.AuctionConfigSignalSink
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.createBidApi
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorNativeWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * The trackers, price feed and time provider are internal rather than private, so other code in
 * the module can read them from the factory; the nullable token refiller, price feed and
 * impression registry are passed on unchanged, null included.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    internal val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
) {

    /**
     * Only the application context is kept, so the loaders, adapters, renderer and notifier built
     * here never reference the possibly shorter-lived context passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Builds the native wrappers for mediator attempts of the orchestrated load plan.
     */
    private val mediatorWrapperFactory = MediatorNativeWrapperFactory(appContext, mediatorFactories, timeProvider)

    /**
     * Every call builds a fresh, independent loader stack for one unit. The providers are lambdas
     * rather than values, so placement, custom data and extras are read when a wrapper, mediator
     * wrapper or adapter is created, not fixed when the manager is made.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {

        // One ad type feeds the coordinator, loader, router and orchestrator telemetry; the
        // coordinator's snapshot lambda names AdType.Native directly, which is the same value.
        val adType = AdType.Native

        // The bid API is created per manager from this unit's config. The snapshot lambda calls
        // AuctionLoadSnapshot.from on the store each time it is invoked instead of capturing a
        // snapshot now.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(
                    configStore,
                    adUnit.id,
                    AdType.Native,
                )
            },
        )

        // Inside the createAdapter lambda, the call to createAdapter(bidContext, ...) resolves to
        // this class's method, because the lambda's own parameter is only bidContext. Only bids
        // whose network is CloudX are flagged transferable. The bid's effective ttl and its
        // elapsed-realtime receipt time go to the wrapper together with the shared time provider.
        val adLoader: CXAdLoader<NativeWrapper> = CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext ->
                // Snapshot placement at wrapper creation time.
                val placement = placementProvider()
                val ad = bidContext.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = placement,
                )

                val tracker = AdLifecycleTracker(
                    trackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                // The adapter is wrapped in [NativeAdapterWrapper], which builds it lazily
                // through [createAdapter].
                val adapterWrapper =
                    NativeAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = tracker,
                        bidPayload = bidContext.bidPayload,
                        isTransferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        ttl = bidContext.bid.effectiveTtl,
                        bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                        timeProvider = timeProvider,
                        // Adapter construction is deferred to the wrapper; local extras
                        // are re-read on every call.
                        createNativeAdapter = { listener -> createAdapter(bidContext, adapterLocalExtrasProvider(), listener) },
                    )

                LoadedAd(
                    wrapper = adapterWrapper,
                    ad = ad,
                )
            },
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )

        // The router is what NativeManager actually loads through. It starts from adUnit.loadPlan,
        // and for any plan it builds an OrchestratorAdLoader that reuses the same CXAdLoader.
        // Mediator wrappers read placement and custom data afresh for each attempt. Each mediator
        // lifecycle tracker receives the optional impression registry, which may be null.
        val adOrchestrator: AdLoader<NativeWrapper> = LoadPlanRouter(
            cxAdLoader = adLoader,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(
                    store = configStore,
                    adUnitId = adUnit.id,
                    adType = adType,
                )
            },
            orchestratorFor = { plan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = adType,
                    loadPlan = plan,
                    cxAdLoader = adLoader,
                    createMediatorWrapper = { attempt, tracker ->
                        mediatorWrapperFactory.create(
                            adUnitId = adUnit.id,
                            attempt = attempt,
                            tracker = tracker,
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
                    timeProvider = timeProvider,
                    loadSnapshotProvider = {
                        AuctionLoadSnapshot.from(
                            configStore,
                            adUnit.id,
                            adType,
                        )
                    },
                )
            },
            initialPlan = adUnit.loadPlan,
        )

        // The manager is given the router rather than the CXAdLoader, so plan routing applies to
        // every load. The fill-source notifier is built on the application context.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = adOrchestrator,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = AdUnitLiveSettings.reader(configStore, adUnit, false),
        )
    }

    /**
     * Invoked lazily by each NativeAdapterWrapper with that wrapper's listener and freshly read
     * local extras. Bad input is not recovered here: a null creative type throws
     * IllegalArgumentException, and a non-native CloudX creative or an unregistered network throws
     * IllegalStateException.
     */
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        // CloudX bids never touch adapterFactories; their markup is rendered in-process, so no
        // adapter module is needed for them.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            val creativeType = bidContext.bid.creativeType
            // The message records that bid parsing is expected to drop CloudX bids without a
            // creative type, so reaching this point means that filtering was bypassed.
            require(creativeType != null) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            // After the null check, the creative type is smart-cast to non-null; any value other
            // than NATIVE is rejected, because only native creatives can be rendered on this
            // placement.
            check(creativeType == CreativeType.NATIVE) {
                "CloudX ${creativeType.name} creative on a native placement -- not renderable"
            }
            // The renderer gets the raw adm and a logger scoped to this ad unit. Its telemetry
            // context is built from the bid, the auction id, the Native type name and the auction
            // payload.
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bidContext.bid,
                        bidContext.auctionId,
                        AdType.Native.name,
                        bidContext.auctionPayload,
                    ),
                ),
            )
        }
        // Every non-CloudX network is served by whatever factory its adapter module registered
        // under that network key.
        val network = bidContext.bid.adNetwork
        // A missing map entry throws IllegalStateException naming the network, so a bid from a
        // network without an included adapter module fails adapter creation.
        val factory = adapterFactories.nativeAds[network]
            ?: error("No native ad adapter factory registered for '${network.networkName}'. " +
                "Ensure the ${network.networkName} adapter module is included as a dependency " +
                "and registers a native ad factory.")
        // Server extras come from the bid and local extras from the caller. The component label is
        // the network's string form followed by "NativeAdapter".
        return factory.create(
            AdapterParamsFactory.createNativeParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = localExtras,
                listener = listener,
                component = "${bidContext.bid.adNetwork}NativeAdapter"
            )
        )
    }
}

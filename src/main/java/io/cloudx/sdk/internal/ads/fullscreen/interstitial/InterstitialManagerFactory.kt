/*
 * Builds the interstitial ad stack for each ad unit and registers a background preload for it. A
 * bid auction coordinator feeds a CXAdLoader, which turns each winning bid into an
 * InterstitialAdapterWrapper. That loader is wrapped in a LoadPlanRouter, which starts from the ad
 * unit's configured load plan and builds an OrchestratorAdLoader for each plan it is handed. The
 * result goes into an InterstitialManager together with a live settings reader. The preload path
 * rebuilds this whole chain on every run and turns a successful load into a FillEntry. The
 * application context and the mediator wrapper factory are shared by every ad unit this factory
 * serves.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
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
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Holds the services that every interstitial ad unit needs, so one instance can build managers for
 * many ad units; most collaborators are passed straight through to the loaders and trackers it
 * builds.
 */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {

    // Every adapter, renderer and notifier built here gets the application context rather than the
    // context passed in, so none of them holds on to an Activity.
    private val appContext = context.applicationContext
    // One mediator wrapper factory serves the orchestrators of all ad units this factory builds.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // Builds the loader chain, creates the live settings reader, registers the preload loader and
    // returns the manager that the publisher calls into.
    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXInterstitialAd {
        // The same CXAdLoader instance serves both the router's direct path and every orchestrator
        // it creates, so CloudX loads share one auction coordinator and one source of publisher
        // extras.
        val cxAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)
        val adLoader = createAdLoader(adUnit, cxAdLoader)
        // Preloading is allowed for interstitials; the `also` block registers the preload loader
        // after the reader is built, and this happens again on every call for the same ad unit.
        val readAdUnitSettings = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            preloadAllowed = true,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        ).also {
            // The preload loader does not receive `pubBidRequestExtrasProvider`, so preload
            // auctions are sent without the publisher's extras.
            registerPreloadLoader(adUnit, AdType.Interstitial)
        }

        // Each manager gets its own BroadcastFillSourceNotifier built on the application context.
        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = readAdUnitSettings,
        )
    }

    // Wraps a CXAdLoader in a LoadPlanRouter that begins with `adUnit.loadPlan` and asks
    // `orchestratorFor` for an OrchestratorAdLoader whenever a plan needs one. Each orchestrator
    // builds mediator wrappers and their lifecycle trackers through this factory, with the type
    // fixed to interstitial.
    internal fun createAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        cxAdLoader: CXAdLoader<InterstitialWrapper>,
    ): AdLoader<InterstitialWrapper> {
        // A lambda rather than a value, so each call reads the current config store instead of the
        // config in place when the loader was built; the router and its orchestrators share this
        // lambda.
        val snapshotProvider = {
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Interstitial)
        }
        // The orchestrator receives the same `cxAdLoader`, so a plan that includes the CloudX
        // auction goes through the loader built for this ad unit.
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = snapshotProvider,
            orchestratorFor = { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Interstitial,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { attempt, mediatorAdLifecycleTracker ->
                        mediatorWrapperFactory.createInterstitial(
                            adUnitId = adUnit.id,
                            attempt = attempt,
                            adLifecycleTracker = mediatorAdLifecycleTracker,
                        )
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    loadSnapshotProvider = snapshotProvider,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    // Passed to orchestrators as a function reference, so each mediator attempt gets its own
    // tracker with the attempt's auction context, payload and outcome;
    // `orchestratorImpressionRegistry` may be null.
    internal fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome
    ): MediatorAdLifecycleTracker = MediatorAdLifecycleTracker(
        attemptContext = attemptContext,
        adType = AdType.Interstitial,
        sessionMetricsTracker = sessionMetricsTracker,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        impressionRegistry = orchestratorImpressionRegistry,
        mediatorAttemptPayload = mediatorAttemptPayload,
        orchestrationOutcome = orchestrationOutcome,
    )

    // Links the auction coordinator and the ad loader for the caller's own loads, using the
    // publisher's extras provider.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CXAdLoader<InterstitialWrapper> {
        // The format is fixed here and passed to both builders, so the coordinator's snapshots and
        // the loader's telemetry use the same ad type.
        val adType = AdType.Interstitial
        // The coordinator is built first because the loader runs its auctions through it.
        return buildAdLoader(
            adUnit = adUnit,
            adType = adType,
            auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider),
        )
    }

    /**
     * Builds a new [AuctionCoordinator] for an ad unit. The preload loader builds a fresh
     * one for every run.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaServiceProvider = neftaServiceProvider,
        bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
        loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
    )

    /**
     * Builds the [CXAdLoader] for an ad unit. The preload loader builds its own one for
     * every run instead of sharing the loader used by the caller's `load()`.
     */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<InterstitialWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
        auctionCoordinator = auctionCoordinator,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        sessionMetricsTracker = sessionMetricsTracker,
        createAdapter = { bidContext ->
            val ad = bidContext.toCloudXAd(CloudXAdFormat.INTERSTITIAL)
            val adLifecycleTracker = AdLifecycleTracker(
                trackingContext = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )
            val wrapper = InterstitialAdapterWrapper(
                ad = ad,
                adLifecycleTracker = adLifecycleTracker,
                bidPayload = bidContext.bidPayload,
                transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                freshness = FullscreenAdFreshness(
                    ttl = bidContext.bid.effectiveTtl,
                    bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                    timeProvider = timeProvider,
                ),
                networkRequestStartGate = bidContext.networkRequestStartGate
                    ?: NetworkRequestStartGate(),
                createInterstitialAdapter = { cloudXInterstitialAdapterListener ->
                    createAdapter(bidContext, bidContext.adUnitName, cloudXInterstitialAdapterListener)
                },
            )

            LoadedAd(wrapper = wrapper, ad = ad)
        },
        currentAdapterReady = currentAdapterReady,
        waterfallStartCoordinator = waterfallStartCoordinator,
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        currentAdapterConfigRevision = { bidder -> (configStore.initial.config.bidders[bidder]?.initData)?.getString("configRevision") },
    )

    /**
     * Registers this ad unit's [PreloadLoader] with its coordinator. Every run builds a fresh
     * [AuctionCoordinator] and [CXAdLoader] and performs one load. A loaded ad is returned as
     * [FillEntry.Loaded] with refresh row `"preload"`; an ad whose bid deadline has already
     * passed is tracked as expired, released and reported as [PreloadOutcome.Failed].
     */
    private fun registerPreloadLoader(adUnit: Config.AdUnit.Interstitial, adType: AdType) {
        // The ad unit's coordinator is looked up by id, and it runs the lambda below once for each
        // preload run; each run returns a PreloadOutcome.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(PreloadLoader {
            // Preload auctions always send an empty publisher extras map, even when the caller's
            // loads supply extras.
            val preloadAuctionCoordinator = buildAuctionCoordinator(adUnit, adType) { emptyMap() }
            // A new coordinator and a new loader on every run keep a preload from sharing auction
            // state with the loader behind the caller's `load()`.
            val preloadCxLoader = buildAdLoader(adUnit, adType, preloadAuctionCoordinator)
            // Wrapping in the router lets preloads follow the same load plan routing, including
            // mediator orchestration, as normal loads.
            val preloadAdLoader = createAdLoader(adUnit, preloadCxLoader)

            // Performs exactly one load; any failure result maps directly to PreloadOutcome.Failed
            // with no retry.
            when (val result = preloadAdLoader.load()) {
                is CXResult.Success -> {
                    val loadedAd = result.value
                    // Telemetry carries the auction context and payloads that the fill entry
                    // needs, so the ad cannot be deposited without it.
                    val telemetry = loadedAd.telemetry
                    val auctionContext = telemetry?.auction
                    // Both the telemetry and its auction context must be present; if either is
                    // null the run reports Failed.
                    if (telemetry == null || auctionContext == null) {
                        PreloadOutcome.Failed
                    } else {
                        // The remaining time on the wrapper's bid deadline decides whether the ad
                        // can be stored; when the wrapper has no deadline, null is passed and
                        // `preloadDepositDecision` decides.
                        val decision = preloadDepositDecision(remainingBidTtlMs = loadedAd.wrapper.deadline?.remainingMs())
                        // Any decision other than Deposit is handled as an ad that loaded past its
                        // deadline.
                        if (decision !is PreloadDepositDecision.Deposit) {
                            // Loaded past its deadline: record the expiry and release the ad.
                            preloadAdLoader.trackExpiry(telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline)
                            // Releasing after the expiry is recorded means the telemetry is logged
                            // before the wrapper is freed.
                            preloadAdLoader.release(loadedAd)
                            // An expired preload reports the same outcome as a failed load, so the
                            // coordinator sees no difference between the two.
                            PreloadOutcome.Failed
                        } else {
                            // `createdAt` is the elapsed realtime at deposit, not at bid receipt,
                            // and `ttlMs` and `bidDeadlineBinding` come from the deposit decision.
                            // `originatingActivity` is null because a preload has no Activity, and
                            // `winningBidderWireName` is read from this run's loader straight
                            // after its single load.
                            val fillEntry = FillEntry.Loaded(
                                wrapper = loadedAd.wrapper,
                                auctionContext = auctionContext,
                                auctionPayload = telemetry.auctionPayload,
                                bidPayload = loadedAd.wrapper.bidPayload,
                                auctionId = auctionContext.auctionId,
                                createdAt =
                                    timeProvider.elapsedRealtime(),
                                ttlMs = decision.ttlMs,
                                originatingActivity = null,
                                source = "preload",
                                bidDeadlineBinding = decision.bidDeadlineBinding,
                                winningBidderWireName = preloadAdLoader.lastAuctionSnapshot.winningBidderWireName,
                                mediatorAttemptPayload = telemetry.mediatorAttemptPayload,
                                origin = telemetry.origin,
                                adType = adType,
                                adOrigin = loadedAd.origin,
                            )
                            // Only this branch hands a wrapper to the coordinator; every other
                            // branch ends with Failed.
                            PreloadOutcome.Loaded(fillEntry)
                        }
                    }
                }

                is CXResult.Failure -> PreloadOutcome.Failed
            }
        })
    }

    // Chooses how to create the adapter from the bid's network. A CloudX bid is rendered by the
    // built-in interstitial renderer from its markup. Any other network goes to the adapter
    // factory registered for it, using params built from the bid. The `adUnitName` argument is not
    // read in either branch.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter = if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
        // `requireNotNull` throws IllegalArgumentException when a CloudX bid has no creative type.
        // The renderer gets the bid's TTL and receipt time, plus telemetry tagged with the auction
        // id, the name "Interstitial" and the auction payload.
        adapterFactories.renderer.interstitial.create(
            context = appContext,
            adm = bidContext.bid.adm,
            listener = listener,
            creativeType = requireNotNull(bidContext.bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            },
            playerConfig = bidContext.bid.playerConfig,
            ttl = bidContext.bid.effectiveTtl,
            bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
            rendererTelemetry = MetricsRendererTelemetry(
                metricsTelemetryTracker = metricsTelemetryTracker,
                context = buildRendererTelemetryContext(
                    bid = bidContext.bid,
                    auctionId = bidContext.auctionId,
                    adType = AdType.Interstitial.name,
                    auctionPayload = bidContext.auctionPayload,
                ),
            ),
            bidId = bidContext.bid.id,
            adomain = bidContext.bid.adomain,
        )
    } else {
        // Server extras come from the bid and local extras are always empty. The component label
        // is the network's string form followed by "InterstitialAdapter": a network printing as
        // "X" gives "XInterstitialAdapter".
        val cloudXInterstitialAdapterParams = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )
        // `!!` throws NullPointerException when no interstitial factory is registered for the
        // bid's network.
        adapterFactories.interstitials[bidContext.bid.adNetwork]!!.create(cloudXInterstitialAdapterParams)
    }
}

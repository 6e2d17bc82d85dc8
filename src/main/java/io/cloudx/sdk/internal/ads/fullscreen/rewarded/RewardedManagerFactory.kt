/*
 * Builds the rewarded ad manager for one ad unit. It chains an auction coordinator into a CX ad
 * loader, which turns each winning bid into a wrapped rewarded adapter, and then into a load-plan
 * router that runs either that loader or an orchestrated mediator loader. A preload loader
 * registered with the ad unit's coordinator rebuilds the same chain on every run and hands back
 * the fill only when the bid deadline allows a deposit. Adapters come from the built-in renderer
 * for CloudX bids and from per-network factories otherwise. Rewards are read from the current
 * config, with the ad unit's own reward as fallback.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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
 * Rewarded ad manager factory.
 */
internal class RewardedManagerFactory(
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
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome?,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    /** Sink handed to the bid API for config signals carried by auction responses; a no-op by default. */
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {
    // The application context is the only context kept. The constructor's Context parameter is not
    // stored as a property, so the renderer, adapters, bid API and broadcast notifier all receive
    // this one.
    private val appContext = context.applicationContext
    // One mediator wrapper factory is shared by every ad unit built here. Only the orchestrated
    // path uses it, to wrap mediator ads in rewarded wrappers.
    private val mediatorWrapperFactory =
        MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // Each call creates its own coordinator, loaders and settings reader, so managers built by
    // separate calls share no auction objects, even for the same ad unit.
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CloudXRewardedAd {

        // The publisher extras are passed as a provider rather than a map, so the coordinator
        // reads them whenever it calls the provider instead of fixing them now.
        val cxAdLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)

        // The router needs the CX loader to exist first, because it uses that loader directly on
        // the single-network path and passes it into every orchestrator it creates.
        val adLoader = createAdLoader(adUnit, cxAdLoader)
        // Register a preload loader so the ad unit's coordinator can warm fills in the background.
        registerPreloadLoader(adUnit, AdType.Rewarded)
        // The live settings reader shares the same extras provider and allows preloading, and
        // fill-source notifications are broadcast through the application context.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            liveSettings = AdUnitLiveSettings.reader(
                configStore = configStore,
                adUnit = adUnit,
                preloadAllowed = true,
                publisherExtrasProvider = pubBidRequestExtrasProvider,
            ),
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
        )
    }

    // Both the router and every orchestrator it creates get the same snapshot lambda. Each time
    // the lambda is called it rebuilds the snapshot from the config store, so they see the config
    // as it is at that moment rather than a copy taken here.
    @VisibleForTesting
    internal fun createAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        cxAdLoader: CXAdLoader<RewardedWrapper>,
    ): AdLoader<RewardedWrapper> {
        // The router picks the single-network or orchestrated path from `adUnit.loadPlan`.
        val configSnapshotProvider = {
            AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.Rewarded)
        }
        // The initial plan is the ad unit's load plan as captured now. Later plans reach the
        // orchestratorFor lambda as arguments, and each call builds a new OrchestratorAdLoader
        // that reuses the shared CX loader.
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = configSnapshotProvider,
            orchestratorFor = { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Rewarded,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { ad, tracker ->
                        mediatorWrapperFactory.createRewarded(adUnit.id, ad, tracker)
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    loadSnapshotProvider = configSnapshotProvider,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    /**
     * Builds the lifecycle tracker used for each mediator attempt on the orchestrated path.
     */
    @VisibleForTesting
    internal fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext = attemptContext,
            adType = AdType.Rewarded,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            impressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
        )

    // The ad type is fixed to Rewarded here, while the two builders it calls take the ad type as a
    // parameter.
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): CXAdLoader<RewardedWrapper> {
        // A new coordinator is built for every CX loader, so auction state is never shared between
        // the manager path and preload runs.
        val auctionCoordinator = buildAuctionCoordinator(
            adUnit = adUnit,
            adType = AdType.Rewarded,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        )
        return buildAdLoader(adUnit, AdType.Rewarded, auctionCoordinator)
    }

    // The coordinator's snapshot lambda reads the config store with the adType passed in, so the
    // auction follows config changes made after construction.
    @VisibleForTesting
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        // Each coordinator gets its own bid API. Config signals carried in auction responses go to
        // the factory-wide sink, which does nothing unless one was supplied.
        val bidApi = createBidApi(appContext, configStore, adUnit, eventTelemetryTracker, configSignalSink)
        // The bid token refiller and the Nefta service provider may be null or give null, and they
        // are passed through unchanged.
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = neftaServiceProvider,
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = {
                AuctionLoadSnapshot.from(configStore, adUnit.id, adType)
            },
        )
    }

    // Adapters are created per bid through createLoadedAd. The config revision of a bidder is read
    // from the initial config's init data under "configRevision", and it is null when the bidder
    // has no entry there.
    @VisibleForTesting
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Rewarded,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<RewardedWrapper> = CXAdLoader(
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        sessionMetricsTracker = sessionMetricsTracker,
        createAdapter = { bidContext -> createLoadedAd(adUnit, bidContext) },
        waterfallStartCoordinator = waterfallStartCoordinator,
        currentAdapterConfigRevision = {
            configStore.initial.config.bidders[it]?.initData?.getString("configRevision")
        },
        currentAdapterReady = currentAdapterReady,
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
    )

    // Wraps one bid into a LoadedAd whose ad object is shared with its wrapper. The ad is
    // transferable only when the bid's network is CloudX. Its freshness window starts from the
    // time the bid was received.
    internal fun createLoadedAd(
        adUnit: Config.AdUnit.Rewarded,
        bidContext: BidContext,
    ): LoadedAd<RewardedWrapper> {
        // The reward is resolved when this factory is invoked, not when the LoadedAd is built. If
        // the current config no longer holds this ad unit as a Rewarded unit, currentReward gives
        // null and the reward captured in adUnit is used.
        val adapterFactory = { listener: CloudXRewardedAdapterListener ->
            createAdapter(
                bidContext = bidContext,
                adUnitName = bidContext.adUnitName,
                reward = currentReward(configStore, adUnit.id) ?: adUnit.reward,
                listener = listener
            )
        }
        // The same ad object is handed to both the wrapper and the LoadedAd, so both describe one
        // bid.
        val ad = bidContext.toCloudXAd(CloudXAdFormat.REWARDED)
        // Unlike the adapter factory, rewardProvider has no fallback and may yield null. A fresh
        // NetworkRequestStartGate is used when the bid context carries none.
        val wrapper = RewardedAdapterWrapper(
            ad = ad,
            adLifecycleTracker = AdLifecycleTracker(
                trackingContext = bidContext.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            ),
            bidPayload = bidContext.bidPayload,
            transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
            // Freshness is checked against the bid's effective TTL, counted from when the bid was received.
            freshness = FullscreenAdFreshness(
                ttl = bidContext.bid.effectiveTtl,
                bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                timeProvider = timeProvider,
            ),
            networkRequestStartGate = bidContext.networkRequestStartGate ?: NetworkRequestStartGate(),
            rewardProvider = { currentReward(configStore, adUnit.id) },
            createRewardedAdapter = adapterFactory,
        )
        return LoadedAd(wrapper = wrapper, ad = ad)
    }

    // Each call sets a preload loader on the ad unit's coordinator. That loader captures the
    // adUnit object passed in now, so later runs use its id, timeouts and reward fallback as they
    // were at registration.
    private fun registerPreloadLoader(adUnit: Config.AdUnit.Rewarded, adType: AdType) {
        // Coordinators are looked up by ad unit id, so the preload loader is tied to this unit's
        // id.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(
            object : PreloadLoader {
                // A run is one auction and load through the router. Every path ends in either
                // Loaded or Failed, and no exception is caught here.
                override suspend fun load(): PreloadOutcome {
                    // Each preload run builds its own coordinator and loaders, without publisher bid-request extras.
                    val auctionCoordinator = buildAuctionCoordinator(
                        adUnit = adUnit,
                        adType = adType,
                        pubBidRequestExtrasProvider = { emptyMap() },
                    )
                    // The ad type is the one given at registration. For this factory it is always
                    // Rewarded.
                    val cxAdLoader = buildAdLoader(adUnit, adType, auctionCoordinator)
                    // Going through createAdLoader means a preload can also take the orchestrated
                    // path when the load plan calls for it.
                    val adLoader = createAdLoader(adUnit, cxAdLoader)
                    // Any load failure maps to Failed, and only a successful load can go on to the
                    // deadline check.
                    return when (val loadResult = adLoader.load()) {
                        is CXResult.Success<*> -> {
                            // The cast is needed because the Success branch is matched with a star
                            // type, while the loader was built for RewardedWrapper.
                            @Suppress("UNCHECKED_CAST")
                            val loadedAd = loadResult.value as LoadedAd<RewardedWrapper>
                            // A fill without auction telemetry, or without auction data inside
                            // that telemetry, cannot fill a FillEntry, so the run reports Failed.
                            val auctionTelemetry = loadedAd.telemetry ?: return PreloadOutcome.Failed
                            val auction = auctionTelemetry.auction ?: return PreloadOutcome.Failed
                            // A fill whose bid deadline won't allow a useful deposit is released instead.
                            val wrapper = loadedAd.wrapper
                            // remainingMs is null when the wrapper has no deadline, and
                            // preloadDepositDecision receives that null unchanged.
                            val decision = preloadDepositDecision(wrapper.deadline?.remainingMs())
                            // Only a Deposit decision provides the TTL and deadline binding that
                            // the fill entry needs. Any other decision ends the run.
                            if (decision !is PreloadDepositDecision.Deposit) {
                                // The expiry is recorded with the LoadPastDeadline source before
                                // the ad is released, so the telemetry describes a fill that was
                                // loaded and then dropped.
                                adLoader.trackExpiry(
                                    telemetry = auctionTelemetry,
                                    source = TelemetryMetric.AdExpired.Source.LoadPastDeadline,
                                )
                                // The rejected ad is released through the same loader that
                                // produced it.
                                adLoader.release(loadedAd)
                                // A rejected fill is reported to the coordinator the same way as a
                                // failed load.
                                return PreloadOutcome.Failed
                            }
                            // The entry is tagged "preload" and carries the deposit TTL and
                            // deadline binding from the decision. The winning bidder name comes
                            // from this run's own loader snapshot.
                            PreloadOutcome.Loaded(
                                FillEntry.Loaded(
                                    wrapper,
                                    auction,
                                    auctionTelemetry.auctionPayload,
                                    wrapper.bidPayload,
                                    auction.auctionId,
                                    // Monotonic timestamp of the fill.
                                    timeProvider.elapsedRealtime(),
                                    decision.ttlMs,
                                    null,
                                    "preload",
                                    decision.bidDeadlineBinding,
                                    adLoader.lastAuctionSnapshot.winningBidderWireName,
                                    auctionTelemetry.mediatorAttemptPayload,
                                    auctionTelemetry.origin,
                                    adType,
                                    loadedAd.origin,
                                ),
                            )
                        }
                        is CXResult.Failure -> PreloadOutcome.Failed
                    }
                }
            })
    }

    // Chooses between the built-in renderer and a network adapter, using the bid's ad network.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter {

        // CloudX bids never reach the network factory map and always go to the renderer.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // requireNotNull throws IllegalArgumentException when the bid has no creativeType. The
            // renderer also gets the bid TTL and receive time, plus telemetry built from this bid
            // and auction.
            return adapterFactories.renderer.rewarded.create(
                context = appContext,
                adm = bidContext.bid.adm,
                reward = reward,
                listener = listener,
                creativeType = requireNotNull(bidContext.bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" },
                playerConfig = bidContext.bid.playerConfig,
                ttl = bidContext.bid.effectiveTtl,
                bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    context = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adType = AdType.Rewarded.name,
                        auctionPayload = bidContext.auctionPayload,
                    ),
                ),
                bidId = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        }

        // The reward-on-grant flag comes from the initial config, not the current one. The
        // component name is the network's string form plus "RewardedAdapter", so a network
        // printing as Foo gives "FooRewardedAdapter".
        val adapterParams = AdapterParamsFactory.createRewardedParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = mapOf(KEY_REWARD_ON_GRANT to configStore.initial.config.rewardOnGrantEnabled),
            reward = reward,
            listener = listener,
            component = "${bidContext.bid.adNetwork}RewardedAdapter"
        )

        // The `!!` throws NullPointerException when no rewarded factory is registered for the
        // bid's network.
        val adapterFactory = adapterFactories.rewardedAds[bidContext.bid.adNetwork]!!
        return adapterFactory.create(adapterParams)
    }

    // These members are shared by this factory and by callers outside it, with no instance needed.
    companion object {

        // Adapter init-data key carrying the config's reward-on-grant flag.
        const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

        /**
         * Returns null when the current config has no ad unit with this id, or when that ad unit
         * is not a Rewarded unit.
         */
        fun currentReward(configStore: ConfigStore, adUnitId: String): CloudXReward? {
            // This reads the current config rather than the initial one, so reward changes in a
            // config update show up on the next call.
            val configAdUnit = configStore.current.config.adUnits[adUnitId] as? Config.AdUnit.Rewarded
            return configAdUnit?.reward
        }
    }
}

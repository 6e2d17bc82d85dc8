/*
 * Assembles the chain that turns an App Open load request into a showable ad. An auction
 * coordinator runs the bid request. A CXAdLoader turns the winning bid into an
 * AppOpenAdapterWrapper. A LoadPlanRouter chooses between that direct path and a mediator
 * orchestrator, based on the unit's load plan. createAppOpenManager wires this chain into an
 * AppOpenManager and also registers a separate preload loader that rebuilds its own chain on every
 * preload run. Adapters are chosen only when the wrapper asks for one, and unit settings are
 * re-read from configStore through snapshot lambdas at call time rather than fixed when the
 * factory is built.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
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
import io.cloudx.sdk.internal.initialization.supportsAppOpen
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.mediator.LoadPlanRouter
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

// Builds App Open managers together with their auction, cascade and mediator-orchestrator loaders.
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val configStore: ConfigStore,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    internal val timeProvider: TimeProviderService = TimeProviderService(),
    private val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {

    // Only the application context is kept, so the caller's context (possibly an Activity) is not
    // held by the adapters, renderers, bid APIs and fill notifiers built from it.
    private val appContext = context.applicationContext
    // One wrapper factory is shared by every App Open manager and orchestrator this factory
    // creates.
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(appContext, mediatorFactories)

    // Each call builds a fresh coordinator, CXAdLoader and router, so managers for different ad
    // units, or repeated calls for one unit, never share auction state. The order matters because
    // each step consumes the previous step's result. Registering the preload loader is a side
    // effect that happens on every call.
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AppOpenManager {
        val adType = AdType.AppOpen

        val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        val cxAdLoader = buildAdLoader(adUnit, adType, auctionCoordinator)
        val adLoader = createAdLoader(adUnit, cxAdLoader)

        // preloadAllowed is fixed to true for App Open, and the reader gets the same publisher
        // extras provider as the auction, so live settings and bid requests see the same extras.
        val adUnitLiveSettings = AdUnitLiveSettings.reader(
            configStore = configStore,
            adUnit = adUnit,
            preloadAllowed = true,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // The preload chain is independent of the adLoader above: it builds its own coordinator
        // and loaders and does not reuse the manager's loader or the publisher extras.
        registerPreloadLoader(adUnit = adUnit, adType = adType)

        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            liveSettings = adUnitLiveSettings,
        )
    }

    // Both routes share one CXAdLoader. The router uses it directly, and every
    // OrchestratorAdLoader it creates also receives it. The router asks orchestratorFor for an
    // orchestrator per load plan it decides to run, starting from the plan in the unit's config.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun createAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        cxAdLoader: CXAdLoader<AppOpenWrapper>,
    ): AdLoader<AppOpenWrapper> {
        // This is a lambda rather than a value, so each call takes a new AuctionLoadSnapshot from
        // configStore. The router and each orchestrator share this lambda, so both read the same
        // live config.
        val adUnitConfig = { AuctionLoadSnapshot.from(configStore, adUnit.id, AdType.AppOpen) }
        return LoadPlanRouter(
            cxAdLoader = cxAdLoader,
            loadSnapshotProvider = adUnitConfig,
            orchestratorFor = { loadPlan ->
                OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.AppOpen,
                    loadPlan = loadPlan,
                    cxAdLoader = cxAdLoader,
                    createMediatorWrapper = { adapter, recorder ->
                        mediatorWrapperFactory.createAppOpen(adUnit.id, adapter, recorder)
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    timeProvider = timeProvider,
                    loadSnapshotProvider = adUnitConfig,
                )
            },
            initialPlan = adUnit.loadPlan,
        )
    }

    // This is passed to the orchestrator as a function reference, so a tracker is built per
    // mediator attempt. The ad type is pinned to AppOpen. impressionRegistry may be null when no
    // registry was supplied to the factory.
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal fun createMediatorAdLifecycleTracker(
        attemptContext: TelemetryAuctionContext,
        mediatorAttemptPayload: String,
        orchestrationOutcome: OrchestrationOutcome,
    ): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext = attemptContext,
            adType = AdType.AppOpen,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            impressionRegistry = orchestratorImpressionRegistry,
            mediatorAttemptPayload = mediatorAttemptPayload,
            orchestrationOutcome = orchestrationOutcome,
        )

    // Every call creates a new bid API through createBidApi, so the manager's chain and each
    // preload run use separate instances. The snapshot lambda re-reads configStore for this unit
    // and ad type on each use.
    private fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AuctionCoordinator {
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaServiceProvider = neftaServiceProvider,
            bidApi = createBidApi(
                appContext = appContext,
                configStore = configStore,
                adUnit = adUnit,
                eventTelemetryTracker = eventTelemetryTracker,
                configSignalSink = configSignalSink,
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
            loadSnapshotProvider = { AuctionLoadSnapshot.from(configStore, adUnit.id, adType) },
        )
    }

    // The createAdapter lambda runs once per winning bid. It builds the CloudXAd, a lifecycle
    // tracker and the wrapper. The network adapter itself is not created here: the wrapper calls
    // the trailing lambda with its own listener, which routes to createAdapter below. transferable
    // is true only for CloudX-network bids. Freshness combines the bid's effective TTL with the
    // elapsed-realtime moment the bid was received, so expiry is measured from receipt, not from
    // load end.
    private fun buildAdLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> {
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            sessionMetricsTracker = sessionMetricsTracker,
            createAdapter = { bidContext ->
                val ad = bidContext.toCloudXAd(adFormat = CloudXAdFormat.APP_OPEN)
                val adLifecycleTracker = AdLifecycleTracker(
                    trackingContext = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )
                LoadedAd(
                    wrapper = AppOpenAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = adLifecycleTracker,
                        bidPayload = bidContext.bidPayload,
                        transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        freshness = FullscreenAdFreshness(
                            ttl = bidContext.bid.effectiveTtl,
                            bidReceivedAtElapsedRealtime = bidContext.bidReceivedAtElapsedRealtime,
                            timeProvider = timeProvider,
                        ),
                    ) { listener ->
                        createAdapter(bidContext, bidContext.adUnitName, listener)
                    },
                    ad = ad,
                )
            },
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
    }

    // Registers a loader that builds its own auction and loader chain to preload an App Open fill
    // for the ad unit; fills whose deadline leaves nothing to deposit are released.
    private fun registerPreloadLoader(
        adUnit: Config.AdUnit.AppOpen,
        adType: AdType,
    ) {
        // Each load() call rebuilds the full chain. Because the extras provider returns
        // emptyMap(), preloaded bid requests carry no publisher extras, unlike loads made through
        // the manager.
        val preloadLoader = object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                val auctionCoordinator = buildAuctionCoordinator(adUnit, adType) { emptyMap() }
                val cxAdLoader = buildAdLoader(adUnit, adType, auctionCoordinator)
                val routedAdLoader = createAdLoader(adUnit, cxAdLoader)
                // A Failure from the routed load maps straight to PreloadOutcome.Failed, and
                // nothing is deposited.
                when (val result = routedAdLoader.load()) {
                    is CXResult.Success -> {
                        val loadedAd = result.value
                        // A fill lacking telemetry, or lacking auction context inside it, cannot
                        // form a FillEntry, so it is reported as Failed.
                        val telemetry = loadedAd.telemetry ?: return PreloadOutcome.Failed
                        val auction = telemetry.auction ?: return PreloadOutcome.Failed
                        // The deadline may be null, in which case null is passed on as the
                        // remaining bid TTL and preloadDepositDecision makes the choice.
                        val deadline = loadedAd.wrapper.deadline

                        // The decision depends only on how much of the bid's lifetime is left at
                        // this moment. Any result other than Deposit means the fill is not kept.
                        val decision = preloadDepositDecision(remainingBidTtlMs = deadline?.remainingMs())
                        if (decision !is PreloadDepositDecision.Deposit) {
                            // A rejected fill is recorded as expired with the LoadPastDeadline
                            // source before release, so telemetry counts it as an expiry rather
                            // than a silent drop. The loader then releases the ad.
                            routedAdLoader.trackExpiry(loadedAd.telemetry, TelemetryMetric.AdExpired.Source.LoadPastDeadline)
                            routedAdLoader.release(loadedAd)
                            return PreloadOutcome.Failed
                        }

                        // createdAt is taken from elapsedRealtime now, after loading, and the
                        // entry's TTL and deadline binding come from the Deposit decision rather
                        // than from the bid directly. originatingActivity is null because a
                        // preload has no activity, and source marks the entry as a preload. The
                        // winning bidder name is read from the router's last auction snapshot, so
                        // it reflects this load.
                        val entry = FillEntry.Loaded(
                            wrapper = loadedAd.wrapper,
                            auctionContext = auction,
                            auctionPayload = loadedAd.telemetry.auctionPayload,
                            bidPayload = loadedAd.wrapper.bidPayload,
                            auctionId = auction.auctionId,
                            createdAt = timeProvider.elapsedRealtime(),
                            ttlMs = decision.ttlMs,
                            originatingActivity = null,
                            source = "preload",
                            bidDeadlineBinding = decision.bidDeadlineBinding,
                            winningBidderWireName = routedAdLoader.lastAuctionSnapshot.winningBidderWireName,
                            mediatorAttemptPayload = loadedAd.telemetry.mediatorAttemptPayload,
                            origin = loadedAd.telemetry.origin,
                            adType = adType,
                            adOrigin = loadedAd.origin,
                        )
                        return PreloadOutcome.Loaded(entry)
                    }
                    is CXResult.Failure -> return PreloadOutcome.Failed
                }
            }
        }
        // The loader is stored on the per-unit coordinator keyed by the ad unit id, which decides
        // when load() runs.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(preloadLoader)
    }

    // Example: a bid from network X with an entry in appOpens gets X's App Open adapter, with
    // component "XAppOpenAdapter". A CloudX bid always skips appOpens, even if an entry exists,
    // and goes to the interstitial path. A non-CloudX network with no App Open factory also falls
    // to the interstitial path.
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        val adNetwork = bidContext.bid.adNetwork
        val appOpenAdapterFactory = adapterFactories.appOpens[adNetwork]

        return if (adNetwork != AdNetwork.CloudX && appOpenAdapterFactory != null) {
            // Local extras are always empty here; only the server-side adapterExtras from the bid
            // reach the adapter.
            val adapterParams = AdapterParamsFactory.createAppOpenParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = emptyMap(),
                listener = listener,
                component = "${adNetwork}AppOpenAdapter",
            )
            appOpenAdapterFactory.create(adapterParams)
        } else {
            // The App Open listener is converted into an interstitial listener, and the resulting
            // interstitial adapter is wrapped so callers still receive a CloudXAppOpenAdapter.
            InterstitialBackedAppOpenAdapter(
                createInterstitialAdapter(
                    bidContext,
                    adUnitName,
                    listener.asInterstitialAdapterListener()
                )
            )
        }
    }

    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        // CloudX-network bids go to the CloudX interstitial renderer; bids from other networks go to
        // the interstitial adapter factory registered for that network.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // requireNotNull throws IllegalArgumentException with the given message if a CloudX
            // bid has no creativeType. Renderer telemetry is tagged with the AppOpen type name and
            // this bid's auction id and payload, even though an interstitial renderer is used.
            return adapterFactories.renderer.interstitial.create(
                appContext,
                bidContext.bid.adm,
                listener,
                requireNotNull(bidContext.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                bidContext.bid.playerConfig,
                bidContext.bid.effectiveTtl,
                bidContext.bidReceivedAtElapsedRealtime,
                MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bidContext.bid,
                        bidContext.auctionId,
                        AdType.AppOpen.name,
                        bidContext.auctionPayload,
                    ),
                ),
                bidContext.bid.id,
                bidContext.bid.adomain,
            )
        }
        // The params are built before the factory lookup, so they exist even when the fallback
        // adapter below ends up being used.
        val adapterParams = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            component = "${bidContext.bid.adNetwork}InterstitialAdapter",
        )
        // Both checks must pass: a registered interstitial factory alone is not enough unless
        // supportsAppOpen also allows that network.
        val interstitialAdapterFactory =
            adapterFactories.interstitials[bidContext.bid.adNetwork]
        // Networks without an App Open-capable interstitial adapter get a failing adapter instead.
        return if (interstitialAdapterFactory != null &&
            adapterFactories.supportsAppOpen(bidContext.bid.adNetwork)
        ) {
            interstitialAdapterFactory.create(adapterParams)
        } else {
            // The fallback carries the listener and an INTERNAL_ERROR naming the network, so the
            // load path still receives a non-null adapter for unsupported networks.
            FailedInterstitialAdapter(
                listener = listener,
                error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                    "No App Open-capable adapter for network ${bidContext.bid.adNetwork.networkName}",
                ),
            )
        }
    }
}

package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXDeviceSignalWarmUp
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.bid.bidTokenRefiller
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.config.AdRevenueGateRewire
import io.cloudx.sdk.internal.config.AuctionConfigSignalHandler
import io.cloudx.sdk.internal.config.CachePersistRewire
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.config.MetricsConfigApplyTelemetry
import io.cloudx.sdk.internal.config.OptionalServicesRewire
import io.cloudx.sdk.internal.config.TelemetryRewire
import io.cloudx.sdk.internal.config.connectorDisabledBidders
import io.cloudx.sdk.internal.connector.AdQualityConnectorResolver
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.connector.IntegrationTelemetryResolver
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.mediator.MediatorInitializerService
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogWiring
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope

/**
 * True when the AppLovin waterfall bidder is among [bidderNetworks] and one of [mediatorNames]
 * names AppLovin's own mediation. Comparison is trimmed and case-insensitive.
 */
internal fun shouldExcludeAppLovinWaterfall(
    bidderNetworks: Set<AdNetwork>,
    mediatorNames: Iterable<String>,
): Boolean =
    AdNetwork.AppLovinWaterfall in bidderNetworks &&
        mediatorNames.any { it.trim().equals(AdNetwork.AppLovin.toBidRequestString(), ignoreCase = true) }

/**
 * Runs the SDK's initialization: the config (from the cache or the init server), its store and
 * the telemetry that reports on it, adapter and mediator init, privacy forwarding, the bid-token
 * plumbing, the ad manager factories and the optional services, then the live config apply.
 */
internal class InitializationService(
    val adapterService: AdapterInitializerService = AdapterInitializerService(),
    val mediatorInitializerService: MediatorInitializerService = MediatorInitializerService(),
) {
    private val logger = CXLogger.forComponent("InitializationService")

    suspend fun initialize(appContext: Context, appKey: String, pluginVersion: String?): CXResult<CXSdkContext> {
        CXDeviceSignalWarmUp.warmImmediate(appContext)
        AppBackgroundLatch.install()
        CloudXHttpClient.prewarmUnifiedHost(appContext)

        val privacyService = PrivacyService(appContext)
        val trustedClock = TrustedClock()
        val configService = ConfigService.create(appContext, appKey, pluginVersion, privacyService, trustedClock)
        val config = when (val resolved = configService.resolveConfig()) {
            is CXResult.Success -> resolved.value
            is CXResult.Failure -> return resolved
        }
        val testMode = config.deviceConfig.test

        // Telemetry first, so everything after it can report.
        val sdkBlockProvider = SDKBlockProvider(appContext, BuildInfoProvider().sdkVersion, pluginVersion)
        val metrics = MetricsTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpointUrl = config.sdkMetricsEndpointUrl,
            api = MetricsTelemetryApi(appContext),
            config = config.telemetryMetricsConfig,
            trustedClock = trustedClock,
        )
        val pendingEventStore = CXPendingEventStore.create(appContext)
        val events = EventTelemetryTracker(
            sdkBlockProvider = sdkBlockProvider,
            configPayload = config.configPayload,
            endpoints = EventTelemetryEndpoints.create(config),
            api = EventTelemetryApi(appContext),
            pendingEventStore = pendingEventStore,
            trustedClock = trustedClock,
            oncePerAuctionEvents = config.telemetryEventsConfig.oncePerAuctionEvents,
        )
        events.updateEventsConfig(config.telemetryEventsConfig)
        TelemetryMetricsCollector.instance.attachTracker(metrics)
        val crash = CrashTelemetryTracker(sdkBlockProvider, config.configPayload, config.sdkCrashEndpointUrl, trustedClock, pendingEventStore)
        val remoteLog = RemoteLogWiring(trackerFactory = { endpointUrl, configPayload, logsConfig ->
            RemoteLogTelemetryTracker(sdkBlockProvider, configPayload, endpointUrl, logsConfig, trustedClock, EventTelemetryApi(appContext))
        })
        remoteLog.sync(config)
        IntegrationTelemetryResolver.resolveAndAttach(events)
        AdQualityConnectorResolver.resolveAndRegister(tracker = metrics)
        // An attribution connector on the class path takes every ad's revenue as a global listener.
        (AdapterObjectLoader.load("io.cloudx.connector.singular.Connector", logger, metrics) as? CloudXAdRevenueListener)
            ?.let(AdRevenueDispatcher::register)
        events.retryPendingEvents()

        val store = ConfigStore(config, telemetry = MetricsConfigApplyTelemetry(metrics))
        configService.attachStore(store)

        // Adapters and mediators initialize side by side.
        val readiness = AdapterReadinessRegistry()
        val seam = BidTokenWiringSeam()
        val reader = BidderConfigReader(store)
        val bidTokenStore = BidTokenStore(BidderTokenMaxAgeLookup(reader))
        val coalescer = BidTokenCollectionCoalescer(bidTokenStore, { network, format, adUnitId ->
            collectBidToken(seam, network, format, adUnitId)
        })
        val refiller = bidTokenRefiller(coalescer) { store.current.config.tokenRefillEnabled }
        val prefetcher = BidTokenPrefetcher(
            coalescer = coalescer,
            prefetchEnabled = { store.current.config.tokenPrefetchEnabled },
            strategyFor = BidderTokenStrategyLookup(reader),
            backgroundTarget = { null },
        )
        val excludesWaterfall = shouldExcludeAppLovinWaterfall(config.bidders.keys, config.mediators.map { it.mediatorName })
        val adapterBidders = if (excludesWaterfall) config.bidders - AdNetwork.AppLovinWaterfall else config.bidders
        val (adapterResult, mediatorFactories) = coroutineScope {
            val adapters = async {
                runAdapterJob(
                    this@InitializationService, appContext, adapterBidders, metrics, events, readiness, testMode,
                    excludesWaterfall,
                    onFactoriesResolved = { seam.providers = it.adapterBidRequestExtrasProviders },
                    onInitTriggered = prefetcher::onInitTriggered,
                )
            }
            val mediators = async { runMediatorJob(this@InitializationService, appContext, config.mediators, testMode, metrics, events) }
            adapters.await() to mediators.await()
        }
        readiness.setOnReadyListener(prefetcher::onAdapterReady)
        val adapterFactories = when (adapterResult) {
            is CXResult.Success -> adapterResult.value
            is CXResult.Failure -> return adapterResult
        }

        val privacyForwarder = PrivacyForwarder(
            context = appContext,
            tracker = metrics,
            mediatorNames = config.mediators.map { it.mediatorName }.toSet(),
        )
        privacyForwarder.pushPrivacy()
        privacyForwarder.startListening()

        // The bid request's inputs.
        val bidderInitData = config.bidders.mapValues { (_, bidder) -> bidder.initData }
        val extrasCollector = AdapterBidRequestExtrasCollector(
            context = appContext,
            providers = adapterFactories.adapterBidRequestExtrasProviders,
            readiness = readiness,
            bidderInitData = bidderInitData,
            metricsTelemetryTracker = metrics,
            store = bidTokenStore,
            coalescer = coalescer,
            abandonedTakeRefiller = refiller,
            strategyFor = BidderTokenStrategyLookup(reader),
            extrasTimeoutMsFor = BidderExtrasTimeoutLookup(reader),
            batchTimeoutMsFor = BidderExtrasTimeoutLookup(reader),
        )
        seam.collector = extrasCollector
        val sessionMetricsTracker = SessionMetricsTracker()
        val realizedPriceStore = RealizedPriceStore()
        val realizedPriceFeed: RealizedPriceFeed = realizedPriceStore
        val impressionRegistry = OrchestratorImpressionRegistry()
        val waterfallStartCoordinator = WaterfallRequestStartCoordinator()
        val bidSignalsProvider = BidSignalsProvider(
            sessionMetricsTracker = sessionMetricsTracker,
            sdkBlockProvider = sdkBlockProvider,
            adapterBidRequestExtrasCollector = extrasCollector,
            configPayloadTokenProvider = { store.current.config.configPayload },
            deviceInfoProvider = DeviceInfoProvider.instance(appContext),
            advertisingIdProvider = AdvertisingIdProvider.instance(appContext),
            realizedPriceStore = realizedPriceStore,
            requestReadinessProviders = adapterFactories.requestReadinessProviders,
            waterfallStartCoordinator = waterfallStartCoordinator,
            bidderInitData = bidderInitData,
            context = appContext,
            isConfigured = BidderConfiguredCheck(reader),
        )
        val configSignalSink = AuctionConfigSignalHandler(store, reportMalformed = ConfigSignalErrorTracker(events))
        val optionalServices = OptionalServices(
            DefaultOptionalServiceBuilder(
                appContext = appContext,
                appKey = appKey,
                eventTelemetryTracker = events,
                sdkBlockProvider = sdkBlockProvider,
                realizedPriceStore = realizedPriceStore,
                orchestratorImpressionRegistry = impressionRegistry,
                configPayloadTokenProvider = { store.current.config.configPayload },
            ),
        )
        optionalServices.install(config)

        val currentAdapterReady = AdapterReadyCheck(readiness)
        val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome = { awaitAdapterInitOutcome(readiness, it) }
        val neftaServiceProvider = { optionalServices.neftaService }
        val configApplyScope = ThreadUtils.createIOScope("ConfigApplyCoordinator")
        val configApplyCoordinator = ConfigApplyCoordinator(
            store = store,
            rewires = listOf(
                TelemetryRewire(events, metrics, crash, remoteLog),
                OptionalServicesRewire(optionalServices),
                AdRevenueGateRewire(),
                CachePersistRewire(ConfigSnapshotPersister(configService)),
            ),
            scope = configApplyScope,
            onStop = { configApplyScope.cancel() },
        )
        AdRevenueDispatcher.setTestModeProvider { store.current.config.deviceConfig.test }
        AdRevenueDispatcher.setConnectorDisabledBidders(config.connectorDisabledBidders())
        val flushHooks = FillInventoryFlushHooks(appContext)

        val sdkContext = CXSdkContext(
            configStore = store,
            configService = configService,
            adViewManagerFactory = AdViewManagerFactory(
                appKey = appKey,
                configStore = store,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = events,
                metricsTelemetryTracker = metrics,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                waterfallStartCoordinator = waterfallStartCoordinator,
                currentAdapterReady = currentAdapterReady,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                configSignalSink = configSignalSink,
                mediatorFactories = mediatorFactories,
                orchestratorImpressionRegistry = impressionRegistry,
            ),
            interstitialManagerFactory = InterstitialManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = store,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = events,
                metricsTelemetryTracker = metrics,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                waterfallStartCoordinator = waterfallStartCoordinator,
                currentAdapterReady = currentAdapterReady,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaServiceProvider = neftaServiceProvider,
                orchestratorImpressionRegistry = impressionRegistry,
                configSignalSink = configSignalSink,
            ),
            appOpenManagerFactory = AppOpenManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = store,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = events,
                metricsTelemetryTracker = metrics,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                orchestratorImpressionRegistry = impressionRegistry,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaServiceProvider = neftaServiceProvider,
                configSignalSink = configSignalSink,
            ),
            rewardedManagerFactory = RewardedManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = store,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = events,
                metricsTelemetryTracker = metrics,
                bidSignalsProvider = bidSignalsProvider,
                mediatorFactories = mediatorFactories,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                waterfallStartCoordinator = waterfallStartCoordinator,
                currentAdapterReady = currentAdapterReady,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                neftaServiceProvider = neftaServiceProvider,
                orchestratorImpressionRegistry = impressionRegistry,
                configSignalSink = configSignalSink,
            ),
            nativeManagerFactory = NativeManagerFactory(
                context = appContext,
                appKey = appKey,
                configStore = store,
                adapterFactories = adapterFactories,
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = events,
                metricsTelemetryTracker = metrics,
                bidSignalsProvider = bidSignalsProvider,
                bidTokenRefiller = refiller,
                realizedPriceFeed = realizedPriceFeed,
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
                configSignalSink = configSignalSink,
                mediatorFactories = mediatorFactories,
                orchestratorImpressionRegistry = impressionRegistry,
            ),
            eventTelemetryTracker = events,
            metricsTelemetryTracker = metrics,
            privacyForwarder = privacyForwarder,
            optionalServices = optionalServices,
            realizedPriceStore = realizedPriceStore,
            realizedPriceFeed = realizedPriceFeed,
            adapterFactories = adapterFactories,
            adapterReadiness = readiness,
            waterfallStartCoordinator = waterfallStartCoordinator,
            pluginVersion = pluginVersion,
            bidTokenCoalescer = coalescer,
            configApplyCoordinator = configApplyCoordinator,
            onActivate = {
                configService.startBackgroundRefresh()
                flushHooks.start()
                CXDeviceSignalWarmUp.warmForeground(appContext)
                CXDeviceSignalWarmUp.resolveUserAgent(appContext)
            },
            onDiscard = {
                CXDeviceSignalWarmUp.cancelPending()
                RemoteLogStopAction(remoteLog).invoke()
                flushHooks.stop()
                AdUnitCoordinators.clearAll()
                TelemetryMetricsCollector.instance.detachTracker()
            },
        )
        sdkContext.activate()
        logger.i("Initialized: ${config.adUnits.size} ad units, ${config.bidders.size} bidders, ${config.mediators.size} mediators")
        return CXResult.Success(sdkContext)
    }
}

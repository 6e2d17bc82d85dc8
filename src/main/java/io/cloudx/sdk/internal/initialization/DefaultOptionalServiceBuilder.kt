/*
 * Builds the three optional services (ad-revenue tracking, the nefta service and the arbiter),
 * each only when the given config carries the endpoint URL it needs, and returns null otherwise.
 * The constructor holds the long-lived dependencies that every service shares, while each builder
 * method reads its settings from the config passed on that call. So the same builder can be called
 * again with a newer config and produces services that reflect that config's URLs, account name,
 * country and timeout.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

internal class DefaultOptionalServiceBuilder(
    private val appContext: Context,
    private val appKey: String,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val realizedPriceStore: RealizedPriceStore,
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry,
    private val configPayloadTokenProvider: () -> String,
) : OptionalServiceBuilder {

    /**
     * One logger shared by all builder methods, so the enable messages of ILRD and the arbiter
     * carry the same component name.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("OptionalServices")

    /**
     * Returns null when sdkAdRevenueEndpointUrl is null. The URL itself is only tested for
     * presence here and is not passed into the tracker.
     */
    override fun ilrd(config: Config): IlrdTracker? =
        config.sdkAdRevenueEndpointUrl?.let {
            logger.i("adRevenue (ILRD) tracking enabled")
            // A single PublisherReportedIlrd instance is both registered as the PublisherReported
            // provider inside the IlrdService map and handed to IlrdTracker directly, so both
            // operate on the same object.
            val publisherReported = PublisherReportedIlrd()
            IlrdTracker(
                ilrdService = IlrdService(
                    providers = mapOf(
                        IlrdProvider.Platform.AppLovin to ApplovinIlrd(appContext, config.accountName),
                        IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                        IlrdProvider.Platform.PublisherReported to publisherReported,
                    ),
                ),
                eventTelemetryTracker = eventTelemetryTracker,
                auctionResults = CXAdLoader.auctionResults,
                publisherReportedIlrd = publisherReported,
                impressionRegistry = orchestratorImpressionRegistry,
            )
        }

    /**
     * Built only when neftaInitUrl is non-null; that URL becomes the API's sdkEndpoint, and the
     * request provider takes the country from the same config.
     */
    override suspend fun nefta(config: Config): CXNeftaService? = config.neftaInitUrl?.let { url ->
        CXNeftaService(
            stateRepo = CXNeftaStateRepository.create(appContext),
            requestProvider = CXNeftaRequestProvider(appContext, config.country),
            api = CXNeftaApi(appContext, sdkEndpoint = url),
        )
    }

    override fun arbiter(config: Config): ArbiterService? = config.arbiterEndpointUrl?.let { url ->
        logger.i("Arbiter enabled: $url")
        // The arbiter gets configPayloadTokenProvider as a function rather than a string, so each
        // request uses whatever payload the provider returns when it is invoked, not a value fixed
        // at build time.
        ArbiterService(
            appKey = appKey,
            api = ArbiterApi(appContext, endpointUrl = url, timeoutMs = config.arbiterTimeoutMs),
            requestProvider = ArbiterRequestProvider(
                sdkBlockProvider = sdkBlockProvider,
                configPayloadTokenProvider = configPayloadTokenProvider,
                realizedPriceStore = realizedPriceStore,
            ),
        )
    }
}

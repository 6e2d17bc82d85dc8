/*
 * Holds the SDK's shared services in one place: config, ad manager factories, telemetry, privacy
 * forwarding, realized price, adapter registries and bid token coalescing. It also controls when
 * they start and stop. activate and discard share one lock. activate takes effect at most once and
 * never after discard, and discard tears everything down at most once. The config and
 * optional-service getters read through on every access, so callers always see the current values.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.ads.WaterfallRequestStartCoordinator
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigApplyCoordinator
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.OptionalServices
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * As a data class, equals, hashCode and copy cover only these constructor values, and the two
 * lambdas are compared by reference.
 */
internal data class CXSdkContext(
    val configStore: ConfigStore,
    val configService: ConfigService,
    val adViewManagerFactory: AdViewManagerFactory,
    val interstitialManagerFactory: InterstitialManagerFactory,
    val appOpenManagerFactory: AppOpenManagerFactory,
    val rewardedManagerFactory: RewardedManagerFactory,
    val nativeManagerFactory: NativeManagerFactory,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    val privacyForwarder: PrivacyForwarder,
    val optionalServices: OptionalServices,
    val realizedPriceStore: RealizedPriceStore,
    val realizedPriceFeed: RealizedPriceFeed,
    val adapterFactories: AdapterFactories,
    val adapterReadiness: AdapterReadinessRegistry,
    val waterfallStartCoordinator: WaterfallRequestStartCoordinator = WaterfallRequestStartCoordinator(),
    val pluginVersion: String?,
    val bidTokenCoalescer: BidTokenCollectionCoalescer,
    val configApplyCoordinator: ConfigApplyCoordinator? = null,
    val onActivate: () -> Unit = {},
    val onDiscard: () -> Unit = {},
) {

    // Reads configStore.current on each call, so a replaced config is seen without rebuilding this
    // context.
    val config: Config get() = configStore.current.config
    val arbiterService get() = optionalServices.arbiterService
    val ilrdTracker get() = optionalServices.ilrdTracker
    val neftaService get() = optionalServices.neftaService

    // These flags live in the class body, so data class equality ignores them, and a copy() starts
    // neither active nor discarded.
    private var active: Boolean = false
    private var discarded: Boolean = false

    private val lifecycleLock = Any()

    // Returns early once active or discarded. onActivate runs before the apply coordinator starts.
    fun activate(): Unit = synchronized(lifecycleLock) {
        if (active || discarded) return
        active = true

        onActivate()
        configApplyCoordinator?.start()
    }

    // Can run without a prior activate. Teardown runs in this fixed order: coordinator, optional
    // services, the onDiscard hook, then the config service, coalescer, metrics and privacy
    // listener.
    fun discard(): Unit = synchronized(lifecycleLock) {
        if (discarded) return
        discarded = true

        configApplyCoordinator?.stop()
        optionalServices.stop()

        onDiscard()

        configService.cancel()
        bidTokenCoalescer.cancel()
        metricsTelemetryTracker.stop()
        privacyForwarder.stopListening()
    }
}

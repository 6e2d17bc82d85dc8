/*
 * Builds an AdapterFactories bundle for a set of ad networks by loading adapter objects by class
 * name, so a network contributes only the classes actually present. For each network, AppLovin is
 * skipped, CloudX gets only the built-in renderer initializer, and the others have their metadata
 * checked for compatibility against the build info before their Initializer,
 * BidRequestExtrasProvider, RequestReadinessProvider and per-format factories are loaded under a
 * shared package prefix. A class that is absent or of the wrong type only leaves a gap in that
 * network's map. The whole call fails only for an empty network set without allowEmpty, or when no
 * initializer was collected.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterRequestReadinessProvider
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.renderer.CloudXRendererAdViewFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererInitializer
import io.cloudx.sdk.internal.renderer.CloudXRendererInterstitialFactory
import io.cloudx.sdk.internal.renderer.CloudXRendererRewardedFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Resolves ad adapter factories by class name.
 * This allows ad adapters to be optional dependencies.
 */
internal class AdapterFactoryResolver(
    private val metadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider()
) {

    /**
     * Also passed to AdapterObjectLoader, so loader messages are logged under this component.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("AdapterFactoryResolver")

    /**
     * Resolves all available ad adapter factories.
     *
     * @return CXResult containing AdapterFactories or an error if configuration is invalid
     */
    fun resolveAdapterFactories(
        networks: Set<AdNetwork>,
        tracker: MetricsTelemetryTracker,
        allowEmpty: Boolean = false
    ): CXResult<AdapterFactories> {
        // An empty set is rejected here unless the caller explicitly allows it, before any class
        // loading.
        if (networks.isEmpty() && !allowEmpty) {
            logger.e("No ad networks configured")
            return CloudXError(CloudXErrorCode.NO_NETWORKS_CONFIGURED).toFailure()
        }

        // Names are sorted so the log line is the same whatever order the Set iterates in.
        logger.i("Resolving adapter factories for: ${networks.map { it.networkName }.sorted().joinToString()}")

        // Every map is keyed by network and holds only the entries that loaded, so consumers must
        // expect missing keys per format.
        val initializers = mutableMapOf<AdNetwork, CloudXAdapterInitializer>()
        val extrasProviders = mutableMapOf<AdNetwork, CloudXAdapterBidRequestExtrasProvider>()
        val readinessProviders = mutableMapOf<AdNetwork, CloudXAdapterRequestReadinessProvider>()
        val adViewFactories = mutableMapOf<AdNetwork, CloudXAdViewAdapterFactory>()
        val interstitialFactories = mutableMapOf<AdNetwork, CloudXInterstitialAdapterFactory>()
        val appOpenFactories = mutableMapOf<AdNetwork, CloudXAppOpenAdapterFactory>()
        val rewardedFactories = mutableMapOf<AdNetwork, CloudXRewardedAdapterFactory>()
        val nativeFactories = mutableMapOf<AdNetwork, CloudXNativeAdAdapterFactory>()
        val compatibilities = mutableMapOf<AdNetwork, AdapterCompatibility>()
        for (network in networks) {
            // AppLovin gets no entry in any map, including compatibilities.
            if (network == AdNetwork.AppLovin) continue

            if (network == AdNetwork.CloudX) {
                // CloudX uses the bundled renderer and skips metadata, compatibility and
                // reflective loading, so it never appears in compatibilities.
                initializers[network] = CloudXRendererInitializer
                continue
            }

            // Networks without a package prefix are dropped silently, with no telemetry.
            val packagePrefix = network.toAdapterPackagePrefix() ?: continue
            val metadata = metadataResolver.metadataFor(network)
            val compatibility = AdapterCompatibility.of(metadata, buildInfo)
            // Stored before the failure check, so incompatible networks still report their
            // compatibility in the result.
            compatibilities[network] = compatibility
            val failure = compatibility.toFailureOrNull(network)
            if (failure != null) {
                val error = failure.error
                logger.e(error.message)
                // Metadata may be null when no provider was discovered, so every version field is
                // sent as nullable.
                tracker.track(
                    TelemetryMetric.AdapterCompatibilityFailure(
                        networkName = network.networkName,
                        error = error.toTelemetryError(),
                        adapterVersion = metadata?.adapterVersion,
                        networkSdkVersion = metadata?.networkSdkVersion,
                        minimumSdkVersion = metadata?.minimumSdkVersion,
                        adapterApiVersion = metadata?.adapterApiVersion,
                    )
                )
                // An incompatible adapter contributes no initializer or factories, but the loop
                // continues with the other networks.
                continue
            }

            (AdapterObjectLoader.load(
                "${packagePrefix}Initializer", logger, tracker
            ) as? CloudXAdapterInitializer)?.let { initializers[network] = it }

            (AdapterObjectLoader.load(
                "${packagePrefix}BidRequestExtrasProvider", logger, tracker
            ) as? CloudXAdapterBidRequestExtrasProvider)?.let { extrasProviders[network] = it }

            (AdapterObjectLoader.load(
                "${packagePrefix}RequestReadinessProvider", logger, tracker
            ) as? CloudXAdapterRequestReadinessProvider)?.let { readinessProviders[network] = it }

            // For example, a prefix P yields class names PAdViewFactory, PInterstitialFactory and
            // so on; each is looked up independently.
            resolveFactory(packagePrefix, "AdViewFactory", network, adViewFactories, tracker)
            resolveFactory(packagePrefix, "InterstitialFactory", network, interstitialFactories, tracker)
            resolveFactory(packagePrefix, "AppOpenFactory", network, appOpenFactories, tracker)
            resolveFactory(packagePrefix, "RewardedFactory", network, rewardedFactories, tracker)
            resolveFactory(packagePrefix, "NativeFactory", network, nativeFactories, tracker)
        }

        // No adapters found is only acceptable when AppLovin alone was requested,
        // or when an empty network set is explicitly allowed.
        if (initializers.isEmpty() && networks != setOf(AdNetwork.AppLovin)) {
            // Empty networks with allowEmpty false already returned above, so here this fails
            // whenever networks is non-empty. For example, {AppLovin, X} where X is incompatible
            // leaves initializers empty and fails, while {AppLovin} alone or {CloudX} succeeds.
            if (!allowEmpty || networks.isNotEmpty()) {
                logger.e("No ad network adapters found")
                return CloudXError(CloudXErrorCode.NO_ADAPTERS_FOUND).toFailure()
            }
        }

        // The renderer factory set is included on every successful result, whatever networks were
        // requested.
        return AdapterFactories(
            initializers,
            extrasProviders,
            readinessProviders,
            adViewFactories,
            interstitialFactories,
            appOpenFactories,
            rewardedFactories,
            nativeFactories,
            CloudXRendererFactorySet(
                CloudXRendererAdViewFactory,
                CloudXRendererInterstitialFactory,
                CloudXRendererRewardedFactory,
            ),
            compatibilities
        ).toSuccess()
    }

    /**
     * Must be inline so T is reified, which lets the `as? T` cast check the real type at runtime.
     * A loaded object of another type is discarded without an error.
     */
    private inline fun <reified T : Any> resolveFactory(
        adapterPackagePrefix: String,
        classNameSuffix: String,
        network: AdNetwork,
        destination: MutableMap<AdNetwork, T>,
        tracker: MetricsTelemetryTracker
    ) {
        (AdapterObjectLoader.load(adapterPackagePrefix + classNameSuffix, logger, tracker) as? T)
            ?.let { destination[network] = it }
    }
}

/*
 * Builds one factory map per object kind for a set of mediator names. Each candidate object is
 * loaded through MediatorObjectLoader, and only objects of the expected type are kept. Every map
 * is keyed by mediator name, so a mediator can appear in some maps and not in others, and an empty
 * name set gives six empty maps. All loading happens synchronously on the caller's thread.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Resolves mediator plug-in objects by class name, `io.cloudx.mediator.<name>.<Object>`, so
 * mediator plug-ins stay optional dependencies.
 */
internal class MediatorFactoryResolver {

    /**
     * This logger is passed into every load, so loader messages appear under this component.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorFactoryResolver")

    /**
     * Each object is optional: a class that is missing or of the wrong type leaves that map
     * without the mediator, so a mediator can have an initializer and no format factories.
     */
    fun resolveMediatorFactories(
        mediatorNames: Set<String>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
    ): MediatorFactories {
        // Sorting only makes the log line the same from run to run, because a Set has no
        // guaranteed order.
        logger.i("Resolving mediator factories for: ${mediatorNames.sorted().joinToString()}")

        // One mutable map per object kind, filled in place by resolveObject.
        val initializers = mutableMapOf<String, CloudXMediatorInitializer>()
        val appOpens = mutableMapOf<String, CloudXAppOpenMediatorFactory>()
        val interstitials = mutableMapOf<String, CloudXInterstitialMediatorFactory>()
        val rewardedAds = mutableMapOf<String, CloudXRewardedMediatorFactory>()
        val adViews = mutableMapOf<String, CloudXAdViewMediatorFactory>()
        val nativeAds = mutableMapOf<String, CloudXNativeAdMediatorFactory>()
        // Each name gets six lookups. For example, the name "foo" tries
        // io.cloudx.mediator.foo.Initializer, then io.cloudx.mediator.foo.AppOpenFactory, and so
        // on.
        for (name in mediatorNames) {
            resolveObject(name, "Initializer", initializers, metricsTelemetryTracker)
            resolveObject(name, "AppOpenFactory", appOpens, metricsTelemetryTracker)
            resolveObject(name, "InterstitialFactory", interstitials, metricsTelemetryTracker)
            resolveObject(name, "RewardedFactory", rewardedAds, metricsTelemetryTracker)
            resolveObject(name, "AdViewFactory", adViews, metricsTelemetryTracker)
            resolveObject(name, "NativeFactory", nativeAds, metricsTelemetryTracker)
        }
        return MediatorFactories(initializers, appOpens, interstitials, rewardedAds, adViews, nativeAds)
    }

    /**
     * Reified T lets the safe cast check the real type, so a loaded object of another type is
     * dropped rather than stored.
     */
    private inline fun <reified T : Any> resolveObject(
        mediatorName: String,
        objectName: String,
        destination: MutableMap<String, T>,
        tracker: MetricsTelemetryTracker,
    ) {
        (MediatorObjectLoader.load("io.cloudx.mediator.$mediatorName.$objectName", logger, tracker) as? T)
            ?.let { destination[mediatorName] = it }
    }
}

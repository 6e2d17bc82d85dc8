/*
 * Groups the initializers and per-format mediator factories that mediator code looks up by name.
 * The adViews and nativeAds maps default to empty, so callers that omit them get null on every
 * lookup for those formats.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAdViewMediatorFactory
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorFactory
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Bundle of mediator initializers and per-format mediator factories, each map
 * keyed by mediator name.
 */
internal class MediatorFactories(
    val initializers: Map<String, CloudXMediatorInitializer>,
    val appOpens: Map<String, CloudXAppOpenMediatorFactory>,
    val interstitials: Map<String, CloudXInterstitialMediatorFactory>,
    val rewardedAds: Map<String, CloudXRewardedMediatorFactory>,
    val adViews: Map<String, CloudXAdViewMediatorFactory> = emptyMap(),
    val nativeAds: Map<String, CloudXNativeAdMediatorFactory> = emptyMap(),
) {
    companion object {
        /**
         * All six maps are empty, so every lookup returns null; for example,
         * MediatorAdViewWrapperFactory.create then fails with MEDIATOR_INITIALIZATION_ERROR.
         */
        fun empty() = MediatorFactories(emptyMap(), emptyMap(), emptyMap(), emptyMap())
    }
}

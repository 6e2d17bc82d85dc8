package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Decides when to start token collection for pull-network adapters.
 *
 * [TokenStrategy.ON_INIT_START] prefetch starts right after CloudX init trigger.
 * [TokenStrategy.AFTER_INIT] prefetch starts on adapter ready.
 *
 * [hasFreshToken] lets _after_init_ prefetch skip collection when a still-fresh token is
 * already stored for the same target. By default it returns `false`, so prefetch always runs.
 */
class BidTokenPrefetcher(
    private val coalescer: BidTokenCollectionCoalescer,
    private val prefetchEnabled: () -> Boolean,
    private val strategyFor: (AdNetwork) -> TokenStrategy,
    /**
     * Background prefetch target (ad unit id and format) for this ad network, or null when there is
     * no background target.
     */
    private val backgroundTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>?,
    /** True when a still-fresh token is already stored for the given background target. */
    private val hasFreshToken: (AdNetwork, String, CloudXAdFormat) -> Boolean = { _, _, _ -> false },
) {

    // Shared by both triggers; each early return logs why no collection started.
    private val logger: CloudXLogger = CXLogger.forComponent("BidTokenPrefetcher")

    // Runs only when prefetch is enabled and the network uses ON_INIT_START, so init and ready
    // never both launch for one network.
    fun onInitTriggered(network: AdNetwork) {
        if (!prefetchEnabled()) {
            logger.i("Token prefetch is disabled, no token collection at init for $network")
            return
        }
        if (strategyFor(network) != TokenStrategy.ON_INIT_START) {
            logger.i("$network is afterInit, no token collection at init")
            return
        }
        // A null target ends the call without launching anything.
        val target = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping init warm")
            return
        }
        val (adUnitId, adFormat) = target
        // No freshness check here, unlike onAdapterReady, so init always launches when the guards
        // pass.
        coalescer.launch(
            network = network,
            adFormat = adFormat,
            adUnitId = adUnitId,
            origin = LaunchOrigin.PREFETCH,
        )
    }

    // Counterpart of onInitTriggered for AFTER_INIT networks; the strategy check keeps each
    // network on exactly one trigger.
    fun onAdapterReady(network: AdNetwork) {
        if (!prefetchEnabled()) {
            logger.i("Token prefetch is disabled, no token collection at ready for $network")
            return
        }
        if (strategyFor(network) != TokenStrategy.AFTER_INIT) {
            logger.i("$network was asked at init trigger, no token collection at ready")
            return
        }
        val target = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping ready warm")
            return
        }
        val (adUnitId, adFormat) = target
        // With the default hasFreshToken this is always false and a launch always follows.
        if (hasFreshToken(network, adUnitId, adFormat)) {
            logger.i("Fresh token already stored for $network/$adFormat/$adUnitId, not asking")
            return
        }
        coalescer.launch(
            network = network,
            adFormat = adFormat,
            adUnitId = adUnitId,
            origin = LaunchOrigin.PREFETCH,
        )
    }

}

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork

/** Tells whether an adapter is ready, through [AdapterReadinessRegistry.isReady]. */
internal class AdapterReadyCheck(private val registry: AdapterReadinessRegistry) :
    (AdNetwork) -> Boolean {
    /**
     * Answers at the moment of the call; it does not wait for initialization to conclude.
     */
    override fun invoke(network: AdNetwork) = registry.isReady(network)
}

package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.OptionalServices

/**
 * Reconciles the optional services against the new config whenever a snapshot is applied.
 */
internal class OptionalServicesRewire(
    private val services: OptionalServices,
) : ConfigRewire {

    /**
     * Receives both snapshots so services can react to what changed, not just to the new config.
     */
    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        services.reconcile(previous = previous.config, current = current.config)
    }
}

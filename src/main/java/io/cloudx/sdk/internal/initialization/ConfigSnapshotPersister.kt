/*
 * Wraps a ConfigService as a (ConfigSnapshot) -> Unit function value.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.ConfigSnapshot

/** Persists an applied [ConfigSnapshot] through [ConfigService.persistApplied]. */
internal class ConfigSnapshotPersister(private val service: ConfigService) :
    (ConfigSnapshot) -> Unit {
    /**
     * Invoking it hands the snapshot straight to the service, with no filtering and no result.
     */
    override fun invoke(snapshot: ConfigSnapshot) = service.persistApplied(snapshot)
}

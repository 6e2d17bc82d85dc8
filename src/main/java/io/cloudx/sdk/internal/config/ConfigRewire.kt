package io.cloudx.sdk.internal.config

/**
 * Called after a new snapshot is applied, with the snapshot applied before it.
 */
internal interface ConfigRewire {
    suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot)
}

package io.cloudx.sdk.internal.config

/**
 * Called after a new snapshot is applied; previous is null when none existed before.
 */
internal interface ConfigRewire {
    suspend fun onApplied(previous: ConfigSnapshot?, current: ConfigSnapshot)
}

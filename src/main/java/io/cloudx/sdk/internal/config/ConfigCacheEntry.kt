package io.cloudx.sdk.internal.config

/**
 * One parsed cache entry.
 *
 * [revision] and [fetchedAtMs] are null when the stored entry does not carry them.
 */
data class ConfigCacheEntry(
    val body: String,
    val revision: ConfigRevision?,
    val fetchedAtMs: Long?,
)

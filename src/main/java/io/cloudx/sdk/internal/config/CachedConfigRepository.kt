package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult

/**
 * Cache read/write — mediates the cached config row ([ConfigCacheStore]) against the SDK
 * kill-switch.
 *
 * A fresh init response failing with the SDK-disabled error code wipes the cache.
 */
internal class CachedConfigRepository(
    private val cacheStore: ConfigCacheStore,
) {
    // Serializes writes and wipes of the cache row.
    private val cacheLock = Any()

    // ── Read ──────────────────────────────────────────────────────────────────

    /**
     * Returns the cached [Config] seed, or `null` when there is no usable seed (absent row, parse
     * failure, or `cached_init_enabled == false`); the row is wiped in the latter two cases.
     */
    suspend fun readCachedConfig(appKey: String, sdkVersion: String): Config? {
        // A missing row is not wiped; only a row that fails to parse or disables cached init is
        // removed.
        val row = cacheStore.read(appKey, sdkVersion) ?: return null
        return jsonToConfig(row).fold(
            onSuccess = { cachedConfig ->
                if (cachedConfig.deviceConfig.cachedInitEnabled) {
                    cachedConfig
                } else {
                    // A row that disables cached init is dropped, so the next launch does not read
                    // it again.
                    synchronized(cacheLock) { cacheStore.wipe() }
                    null
                }
            },
            onFailure = {
                synchronized(cacheLock) { cacheStore.wipe() }
                null
            },
        )
    }

    // ── Refresh apply ─────────────────────────────────────────────────────────

    /**
     * Applies a fresh-init attempt result — the SDK-disabled wipe entry point.
     *
     * Returns the new [Config] on success; `null` on failure, kill-switch, or when [isStale]
     * reports `true` (in which case nothing is written).
     *
     * [fetchedAtMs] records when the fetch completed (epoch millis); `null` when not tracked.
     */
    fun applyRefresh(
        appKey: String,
        sdkVersion: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
        fetchedAtMs: Long? = null,
    ): Config? = synchronized(cacheLock) {
        // Checked inside the lock, so a newer writer that makes this attempt stale cannot
        // interleave between the check and the write.
        if (isStale()) return null
        fetched.fold(
            onSuccess = { config ->
                applyFreshConfig(
                    appKey = appKey,
                    sdkVersion = sdkVersion,
                    config = config,
                    revision = config.configRevision,
                    fetchedAtMs = fetchedAtMs,
                    wipeWhenDisabled = true,
                )
            },
            onFailure = { err ->
                if (err.code == CloudXErrorCode.SDK_DISABLED) {
                    // Only the SDK-disabled code clears the cache; other fetch failures leave the
                    // last good row for the next cached start.
                    cacheStore.wipe()
                }
                null
            },
        )
    }

    /**
     * Applies a fresh-init result when live in-memory config already won this session. Persists only
     * when `cached_init_enabled` is set and raw JSON is present; never wipes.
     */
    fun applyLiveFetch(
        appKey: String,
        sdkVersion: String,
        config: Config,
        fetchedAtMs: Long? = null,
    ) {
        // Never wipes, because live config already won this session and a cache-disabling fetch
        // must not remove the row behind it.
        synchronized(cacheLock) {
            applyFreshConfig(
                appKey = appKey,
                sdkVersion = sdkVersion,
                config = config,
                revision = config.configRevision,
                fetchedAtMs = fetchedAtMs,
                wipeWhenDisabled = false,
            )
        }
    }

    // Persists an applied snapshot unless [isStale] reports `true`.
    fun persistApplied(
        appKey: String,
        sdkVersion: String,
        snapshot: ConfigSnapshot,
        isStale: () -> Boolean = { false },
    ) {
        // The staleness check and the write share the lock, so a stale snapshot cannot overwrite a
        // newer row.
        synchronized(cacheLock) {
            if (isStale()) return
            applyFreshConfig(
                appKey = appKey,
                sdkVersion = sdkVersion,
                config = snapshot.config,
                revision = snapshot.revision,
                fetchedAtMs = snapshot.fetchedAtMs,
                wipeWhenDisabled = true,
            )
        }
    }

    /**
     * Runs under cacheLock so a wipe cannot interleave with a write in progress.
     */
    fun wipe() = synchronized(cacheLock) { cacheStore.wipe() }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun applyFreshConfig(
        appKey: String,
        sdkVersion: String,
        config: Config,
        revision: ConfigRevision?,
        fetchedAtMs: Long?,
        wipeWhenDisabled: Boolean,
    ): Config {
        // Writes only configs that allow cached init and carry their raw JSON.
        val rawJson = config.rawJson ?: run {
            // Without raw JSON nothing can be written, so the existing row is either wiped or left
            // as is, depending on the caller.
            if (wipeWhenDisabled) cacheStore.wipe()
            return config
        }
        // Writes and wipes are only called with cacheLock held; every caller in this class takes
        // it first.
        if (config.deviceConfig.cachedInitEnabled) {
            cacheStore.write(
                appKey = appKey,
                sdkVersion = sdkVersion,
                rawJson = rawJson,
                revision = revision,
                fetchedAtMs = fetchedAtMs,
            )
        } else {
            // A fresh config that disables cached init clears the row, unless the caller asked to
            // keep it.
            if (wipeWhenDisabled) cacheStore.wipe()
        }
        return config
    }
}

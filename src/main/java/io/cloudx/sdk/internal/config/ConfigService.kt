/*
 * Resolves the SDK's init configuration for one session. resolveConfig returns a cached config
 * when one exists and no debugger test mode is pending; otherwise it fetches a fresh config within
 * 26 seconds and records it in the cache repository. A cached start sets pendingRefresh, so a
 * later startBackgroundRefresh launches one fetch in refreshScope. That fetch is offered to an
 * attached ConfigStore and written to the cache unless it has gone stale. cancel and wipeCache set
 * a volatile flag that later applies and persists check, and they cancel running refreshes.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.requireSuccess
import io.cloudx.sdk.internal.util.successOrNull
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Every parameter after cacheRepository has a default that callers can replace. The default
 * request builder passes the session id and the optional forced test mode into
 * createConfigRequest.
 */
internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    private val sdkVersion: String = "4.10.0",
    private val testModeStoreProvider: () -> DebuggerTestModeStore? = { DebuggerTestModeStore.instanceIfPresent(appContext) },
    val sessionId: String = SessionIdProvider.newSessionId(),
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val configRequestBuilder: suspend (String, Boolean?) -> ConfigRequest = { requestSessionId, forceTestMode ->
        createConfigRequest(
            context = appContext,
            sessionId = requestSessionId,
            forceTestMode = forceTestMode,
            pluginVersion = pluginVersion,
            privacyService = privacyService
        )
    },
) {

    companion object {
        /**
         * Builds the cache repository over the shared ConfigCacheStore for the context and keeps
         * every other default.
         */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
        ) = ConfigService(
            appContext = appContext,
            appKey = appKey,
            pluginVersion = pluginVersion,
            privacyService = privacyService,
            trustedClock = trustedClock,
            cacheRepository = CachedConfigRepository(ConfigCacheStore.instance(appContext))
        )
    }

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigService")

    // Set by cancel and never reset here. Once set, it blocks new refreshes, live applies and
    // cache writes.
    @Volatile
    private var cancelled = false

    // Null until attachStore is called. Without a store, refreshes only update the cache, and
    // persistApplied never skips a snapshot by generation.
    @Volatile
    private var configStore: ConfigStore? = null

    // True only after a cached start. startBackgroundRefresh clears it, so each cached resolve
    // launches at most one refresh.
    @Volatile
    private var pendingRefresh = false

    fun attachStore(store: ConfigStore) { configStore = store }

    /** Persist an applied snapshot to the cache. Skipped when cancelled or when the snapshot's generation is older than the store's current one. */
    fun persistApplied(snapshot: ConfigSnapshot) {
        cacheRepository.persistApplied(appKey, sdkVersion, snapshot) {
            // When no store is attached, the snapshot is compared with its own generation, so the
            // check is false. For example, generation 3 against a current generation of 5 is
            // skipped.
            cancelled || snapshot.generation < (configStore?.current?.generation ?: snapshot.generation)
        }
    }

    suspend fun resolveConfig(): CXResult<Config> {
        val initUrl = resolveInitUrl()
        val forceTestModeFromDebugger = testModeStoreProvider()?.consumeForFetch()

        // A test mode requested from the debugger bypasses the cache.
        val cached = if (forceTestModeFromDebugger == null) {
            cacheRepository.readCachedConfig(
                appKey = appKey,
                sdkVersion = sdkVersion,
            )
        } else {
            null
        }

        if (cached != null) {
            logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
            // A cached config is returned without syncing the trusted clock; only a fetched config
            // syncs it.
            pendingRefresh = true
            return cached.toSuccess()
        }

        // Taken before the fetch, so the cache records when the request started rather than when
        // the response arrived.
        val requestedAtMs = timeProvider.currentTime()
        // A debugger request takes priority over CXDebugConfig.forceTestMode.
        val forceTestMode = forceTestModeFromDebugger ?: CXDebugConfig.forceTestMode
        val result = fetchFreshConfigBounded(initUrl, forceTestMode)
        if (result is CXResult.Failure) {
            val error = result.error
            if (error.code == CloudXErrorCode.SDK_DISABLED) {
                logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
            }
            return error.toFailure()
        }
        val config = result.requireSuccess()
        // Reached only on success, so a failed fetch leaves the cache untouched.
        cacheRepository.applyLiveFetch(
            appKey = appKey,
            sdkVersion = sdkVersion,
            config = config,
            fetchedAtMs = requestedAtMs,
        )
        syncTrustedClock(config)
        return config.toSuccess()
    }

    fun wipeCache() {
        cancel()
        cacheRepository.wipe()
    }

    fun cancel() {
        cancelled = true
        // Cancels refreshes that are already running while leaving the scope usable; the cancelled
        // flag stops any new ones.
        refreshScope.coroutineContext.cancelChildren()
    }

    fun startBackgroundRefresh() {
        if (!pendingRefresh || cancelled) return
        pendingRefresh = false
        refreshScope.launch { refreshConfigCache() }
    }

    private suspend fun refreshConfigCache() = withIOContext {
        val requestedAtMs = timeProvider.currentTime()
        // Elapsed realtime does not shift with wall-clock changes. isFetchSuperseded compares it
        // with the store's fetchedAtElapsedRealtimeMs.
        val requestedElapsedMs = timeProvider.elapsedRealtime()
        val initUrl = resolveInitUrl()
        // Background refreshes never use the debugger's forced test mode.
        val forceTestMode = CXDebugConfig.forceTestMode
        val result = fetchFreshConfigBounded(initUrl, forceTestMode)
        // Throws if the refresh was cancelled during the fetch, so the result is never applied.
        ensureActive()
        applyFetchedConfig(
            fetched = result,
            source = ApplySource.BackgroundRefresh,
            requestedAtMs = requestedAtMs,
            requestedElapsedMs = requestedElapsedMs,
        )
    }

    private suspend fun applyFetchedConfig(
        fetched: CXResult<Config>,
        source: ApplySource,
        requestedAtMs: Long,
        requestedElapsedMs: Long,
    ) {
        if (cancelled) return
        val fetchedConfig = fetched.successOrNull()
        // Only a store with in-session apply enabled receives the candidate. Otherwise applyResult
        // stays null and only the cache is updated.
        val liveStore = configStore?.takeIf { it.inSessionConfigApplyEnabled }
        val applyResult = fetchedConfig?.let { config ->
            liveStore?.applyCandidate(
                config,
                config.configRevision,
                source,
                requestedAtMs,
                requestedElapsedMs,
            )
        }
        // The cache write counts as stale when the service is cancelled, the store rejected the
        // candidate, or the store already holds a newer config. If applyRefresh returns null, the
        // fetched config is still used for the clock sync unless the service is cancelled.
        val config = cacheRepository.applyRefresh(
            appKey = appKey,
            sdkVersion = sdkVersion,
            fetched = fetched,
            isStale = {
                cancelled ||
                    applyResult is ApplyResult.Rejected ||
                    (liveStore != null && fetchedConfig != null &&
                        isFetchSuperseded(liveStore, fetchedConfig, requestedElapsedMs))
            },
            fetchedAtMs = requestedAtMs,
        ) ?: fetchedConfig?.takeUnless { cancelled }
        config?.let { syncTrustedClock(it) }
    }

    /** True when the store's current snapshot is newer than [candidate]. */
    private fun isFetchSuperseded(store: ConfigStore, candidate: Config, requestedElapsedMs: Long): Boolean {
        val current = store.current
        // A zero revision counts as missing. The check then falls back to request time: a request
        // at elapsed 1000 ms against a store snapshot fetched at 1500 ms is superseded.
        val fetchedRev = candidate.configRevision?.takeUnless { it.isZero }
        val currentRev = current.revision?.takeUnless { it.isZero }
        return if (fetchedRev != null && currentRev != null) {
            fetchedRev.version < currentRev.version || fetchedRev.isBehind(currentRev)
        } else {
            requestedElapsedMs < current.fetchedAtElapsedRealtimeMs
        }
    }

    private suspend fun fetchFreshConfigBounded(
        initUrl: String,
        forceTestMode: Boolean?,
    ): CXResult<Config> {
        return try {
            // A timeout becomes a NETWORK_TIMEOUT failure instead of propagating. Other
            // cancellations still propagate to the caller.
            withTimeout(26000L) {
                fetchFreshConfig(initUrl, forceTestMode)
            }
        } catch (exception: TimeoutCancellationException) {
            logger.w("Config fetch exceeded 26000ms; failing fast")
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(exception.message, exception)
        }
    }

    private fun resolveInitUrl(): String = CXDebugConfig.initServer.url

    private suspend fun fetchFreshConfig(
        initUrl: String,
        forceTestMode: Boolean?,
    ): CXResult<Config> {
        // Every request carries this instance's sessionId, so the initial fetch and any refresh
        // share one session id.
        val request = configRequestBuilder(sessionId, forceTestMode)
        return configApi.fetchConfig(appKey, request, initUrl)
    }

    private fun syncTrustedClock(config: Config) {
        val serverTimeMs = config.serverTimeMs
        // Without serverTimeMs the clock keeps its previous state.
        if (serverTimeMs != null) {
            trustedClock.sync(serverTimeMs)
        } else {
            logger.w("TrustedClock not synced: init response missing serverTimeMs")
        }
    }
}

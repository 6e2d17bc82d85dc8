package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.CloudXResilientDns
import io.cloudx.sdk.internal.httpclient.DnsHealthProbe
import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine
import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.isSuspect
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.warrantsHedge
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Config API responsibility: get mediation/ads config from server by sending [ConfigRequest].
 * On 204 the result comes from [standardCloudXNoContentHandler].
 *
 * ## DNS resilience
 *
 * When [rescueClientFactory] yields a cache-bypass DNS client:
 * - **Hedge:** the regular request runs while the host is probed through the system resolver
 *   ([DnsHealthProbe]). If the verdict warrants it, a cache-bypass request hedges the regular one;
 *   the first success wins and the rest are cancelled. A hedge win quarantines the system resolver
 *   for this boot ([ResolverQuarantine]).
 * - **Post-failure rescue:** if the regular request fails with a transport error and no hedge was
 *   attempted, one cache-bypass retry is made; it quarantines only when the probe flagged the
 *   resolver as suspect.
 * - **Quarantined:** fetches via cache-bypass DNS, falls back to the regular client on a transport
 *   failure, and probes in the background on [maintenanceScope]; a [ResolverVerdict.HEALTHY] verdict
 *   or a regular-client success clears the quarantine.
 *
 * Without a rescue client the plain request is made.
 */
internal class ConfigApi(
    context: Context,
    private val httpClient: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
    private val rescueClientFactory: (OkHttpClient) -> OkHttpClient? = InitDnsRescue::rescueClientFor,
    private val probe: DnsHealthProbe = DnsHealthProbe(),
    quarantineOverride: ResolverQuarantine? = null,
    private val maintenanceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val logger = CXLogger.forComponent("ConfigApi")

    // The quarantine is created on first use.
    private val appContext = context.applicationContext
    /**
     * Only the application context is captured, so the lazily created quarantine does not retain
     * the caller's context.
     */
    private val quarantine by lazy { quarantineOverride ?: ResolverQuarantine.create(appContext) }

    /**
     * This is read on every call, so a change to the debug init server applies to later fetches.
     */
    private val baseUrl: String
        get() = CXDebugConfig.initServer.url

    /**
     * Fetches app config from the server using [configRequest] in the request body.
     *
     * @param appKey app key for authorization
     * @return [CXResult.Success] with [Config] on 200; the no-content handler's result on 204, or other errors
     */
    suspend fun fetchConfig(
        appKey: String,
        configRequest: ConfigRequest,
        url: String = baseUrl,
    ): CXResult<Config> {
        val httpRequest = Request.Builder()
            .url(url)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Without a cache-bypass rescue client this is the plain request, with no probe.
        val rescueClient = rescueClientFactory(httpClient) ?: return executeConfigRequest(
            httpClient,
            httpRequest,
            CONFIG_TIMEOUT_MS,
        )
        // The quarantine state is read on every fetch, so a clear or activate from an earlier call
        // changes the path taken by the next one.
        return when {
            quarantine.isActive -> fetchQuarantined(httpRequest, rescueClient)
            else -> fetchWithHedge(httpRequest, rescueClient)
        }
    }

    /**
     * Boot-quarantined path: routes through cache-bypass DNS and concurrently schedules a background
     * self-heal probe; if cache-bypass fails with a transport error, it falls back to the regular
     * client. A success of the regular client clears the quarantine.
     */
    private suspend fun fetchQuarantined(
        httpRequest: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> {
        logger.i("Resolver quarantined for this boot; fetching config via cache-bypass DNS")
        // The self-heal probe runs on maintenanceScope and is not awaited, so the fetch result
        // never waits for it, and it can outlive this call.
        maintenanceScope.launch {
            val verdict = probe.probe(httpRequest.url.host)
            if (verdict == ResolverVerdict.HEALTHY) {
                logger.i("System resolver healed; lifting resolver quarantine")
                quarantine.clear()
            }
        }
        val first = executeConfigRequest(rescueClient, httpRequest, CONFIG_TIMEOUT_MS)
        // Only a transport failure falls back to the regular client. An HTTP error from
        // cache-bypass DNS is returned directly.
        return if (first.isTransportFailure()) {
            executeConfigRequest(httpClient, httpRequest, CONFIG_RETRY_TIMEOUT_MS).also {
                // A regular-client success shows the system resolver works, so the quarantine is
                // cleared here as well as by the probe.
                if (it is CXResult.Success) {
                    logger.i("Regular client succeeded while quarantined; lifting resolver quarantine")
                    quarantine.clear()
                }
            }
        } else {
            first
        }
    }

    /**
     * Not-yet-quarantined path: races the regular request against a probe-gated cache-bypass hedge,
     * returning the first success or a non-transport failure of the regular request. On a transport
     * failure with no hedge attempt, falls back to exactly one rescue attempt.
     */
    private suspend fun fetchWithHedge(
        httpRequest: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> = coroutineScope {
        // The hedge coroutine sets this before it decides whether to hedge. It stays null if the
        // probe was cancelled before it returned, for example because main succeeded first.
        var verdict: ResolverVerdict? = null
        val mainDeferred = async { executeConfigRequest(httpClient, httpRequest, CONFIG_TIMEOUT_MS) }
        val hedgeDeferred = async {
            val probed = probe.probe(httpRequest.url.host).also { verdict = it }
            if (probed.warrantsHedge) {
                logger.w("Resolver suspicion ($probed); hedging init with cache-bypass DNS")
                executeConfigRequest(rescueClient, httpRequest, CONFIG_RETRY_TIMEOUT_MS)
            } else {
                null
            }
        }

        // Return the first success (non-null). A non-transport failure from the MAIN request also
        // wins immediately. A transport failure does not end the race — keep waiting for hedge/main.
        val pending = mutableListOf<Deferred<CXResult<Config>?>>(mainDeferred, hedgeDeferred)
        while (pending.isNotEmpty()) {
            // onJoin resumes with whichever deferred finishes first without throwing, so the await
            // below never suspends. Only the finished deferred leaves pending, and the loop runs
            // at most twice.
            val completed = select<Deferred<CXResult<Config>?>> {
                pending.forEach { d -> d.onJoin { d } }
            }
            pending.remove(completed)
            val result = completed.await()
            if (result is CXResult.Success) {
                // The losing requests are cancelled, so a hedge that is still probing or in flight
                // never gets to quarantine.
                pending.forEach { it.cancel() }
                // Only a hedge win quarantines. A main win leaves the quarantine state untouched.
                if (completed === hedgeDeferred) {
                    logger.w("Cache-bypass hedge won the init race; quarantining the system resolver for this boot")
                    quarantine.activate()
                }
                return@coroutineScope result
            }
            // Only the main request's non-transport failure ends the race early. A failed hedge
            // just drops out, and main keeps running.
            if (completed === mainDeferred && result is CXResult.Failure && !result.isTransportFailure()) {
                pending.forEach { it.cancel() }
                return@coroutineScope result
            }
        }

        // Both finished without a success.
        val mainResult = mainDeferred.await()
        // A null hedge result means the probe did not warrant a hedge, so no cache-bypass attempt
        // has been made yet.
        val hedgeResult = hedgeDeferred.await()

        // The hedge already answered (and failed) during the race — don't double-attempt.
        if (hedgeResult != null) return@coroutineScope mainResult
        // Main wasn't a transport failure — surface it as-is.
        if (!mainResult.isTransportFailure()) return@coroutineScope mainResult
        // A sinkhole verdict is not re-attempted here while the sinkhole rescue is enabled.
        if (verdict == ResolverVerdict.SUSPECT_SINKHOLE && CloudXResilientDns.sinkholeRescueEnabled()) {
            // A transport failure with a sinkhole verdict is returned as-is here when the sinkhole
            // rescue is enabled.
            return@coroutineScope mainResult
        }

        // This cast holds because the transport-failure check above only passes for a
        // CXResult.Failure.
        logger.w("Init config fetch failed (${(mainResult as CXResult.Failure).error.code}); retrying once with cache-bypass DNS")
        // This is the single rescue attempt, using the shorter 8 s budget. No further retries
        // follow.
        val rescued = executeConfigRequest(rescueClient, httpRequest, CONFIG_RETRY_TIMEOUT_MS)
        if (rescued is CXResult.Success) {
            val v = verdict
            // A successful rescue quarantines only if the probe completed and flagged the resolver
            // as suspect. Without a verdict it does not quarantine.
            if (v != null && v.isSuspect) {
                logger.w("Cache-bypass rescue succeeded after $v; quarantining the system resolver for this boot")
                quarantine.activate()
            } else {
                // No resolver-suspicion signal: don't quarantine.
                logger.i("Cache-bypass rescue succeeded without resolver suspicion ($v); not quarantining")
            }
        }
        // The rescue result replaces main's failure even when the rescue also fails.
        rescued
    }

    /**
     * A failure counts as transport only when its code is NETWORK_TIMEOUT or NETWORK_ERROR and its
     * cause is an IOException. An unexpected HTTP status also maps to NETWORK_ERROR but has no
     * cause, so it never triggers a hedge fallback or rescue. A null receiver, such as a hedge
     * that was never attempted, returns false.
     */
    private fun CXResult<Config>?.isTransportFailure(): Boolean {
        val failure = this as? CXResult.Failure ?: return false
        val code = failure.error.code
        val isTransport =
            code == CloudXErrorCode.NETWORK_TIMEOUT || code == CloudXErrorCode.NETWORK_ERROR
        return isTransport && failure.error.cause is IOException
    }

    private suspend fun executeConfigRequest(
        client: OkHttpClient,
        httpRequest: Request,
        timeoutMs: Long,
    ): CXResult<Config> = withIOContext {
        try {
            // RetryStrategy.None means each call makes a single attempt. All fallback behaviour
            // lives in the hedge and rescue logic above.
            executeWithRetry(
                client = client,
                request = httpRequest,
                retryStrategy = RetryStrategy.None,
                timeoutMs = timeoutMs,
            ).use { response ->
                val body = response.body?.string().orEmpty()
                val result = when (response.code) {
                    // On 200 the parsed config keeps the raw body text. A parse failure is
                    // returned unchanged.
                    200 -> when (val r = jsonToConfig(body)) {
                        is CXResult.Success -> CXResult.Success(r.value.copy(rawJson = body))
                        is CXResult.Failure -> r
                    }

                    204 -> standardCloudXNoContentHandler()(response, body)
                    // 429 must come before the 400..499 range because when takes the first
                    // matching branch.
                    429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                    in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                        "HTTP ${response.code}: $body",
                    )

                    in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                        "HTTP ${response.code}: $body",
                    )

                    else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                        "HTTP ${response.code}: $body",
                    )
                }
                result
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelled race losers and cancelled callers end as
            // cancelled rather than being turned into a failure result.
            throw e
        } catch (e: InterruptedIOException) {
            // This catch must come before IOException because InterruptedIOException, including
            // socket timeouts, is a subclass and would otherwise be reported as NETWORK_ERROR.
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        } catch (e: IOException) {
            CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
        } catch (e: Exception) {
            CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
        }
    }

    /**
     * For a worst case with no quarantine: main fails at 15 s, a concurrent hedge overlaps that
     * time, and the later rescue can add up to 8 s, for roughly 23 s in total.
     */
    private companion object {
        // Budget for the first attempt (primary or cache-bypass).
        const val CONFIG_TIMEOUT_MS = 15_000L

        // Budget for a rescue/retry attempt, which only runs after a failure.
        const val CONFIG_RETRY_TIMEOUT_MS = 8_000L
    }
}

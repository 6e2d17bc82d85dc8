/*
 * Sends telemetry over HTTP. EventTelemetryApi turns a list of event objects into one JSON array.
 * It hands that array to postTelemetry, along with a client chosen for the URL and the current
 * retry strategy. postTelemetry builds the POST, runs it through executeWithRetry, and maps the
 * final status code or exception to a CXResult. The retry strategy starts from the
 * TelemetryEventsConfig defaults and can be replaced at any time by updateRetry; each post reads
 * it once. MetricsTelemetryApi also calls postTelemetry, so both senders share one status-to-error
 * mapping.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts telemetry events as one JSON array per call. A transport failure, 429 or 5xx is retried
 * with exponential backoff (see [updateRetry]).
 */
internal class EventTelemetryApi(
    context: Context,
    private val httpClientFor: (String) -> OkHttpClient = { url -> CloudXHttpClient.gzipClientFor(context, url) },
) {
    // The strategy is replaced as a whole by updateRetry and read by post, which may run on
    // another thread; volatile makes a post see the latest one. A post already in flight keeps the
    // strategy it read.
    @Volatile
    private var retryStrategy: RetryStrategy = TelemetryEventsConfig().let {
        // Seconds become milliseconds and are truncated. The defaults give 2 retries at 1.0 s, so
        // 1000 ms; 1.5 would give 1500 ms and 0.0004 would give 0 ms.
        RetryStrategy.Exponential(it.maxRetries, (it.retryBaseDelaySeconds * 1_000).toLong())
    }

    /** A negative [maxRetries] counts as none. */
    fun updateRetry(maxRetries: Int, baseDelayMs: Long) {
        // For example, maxRetries -3 becomes 0. baseDelayMs is passed as given, with no clamp.
        retryStrategy = RetryStrategy.Exponential(maxRetries.coerceAtLeast(0), baseDelayMs)
    }

    // The client is looked up again on every post from the URL. An empty payload list still posts
    // the body "[]".
    suspend fun post(url: String, payloads: List<JSONObject>): CXResult<Unit> =
        postTelemetry(httpClientFor(url), url, JSONArray(payloads).toString(), retryStrategy)
}

/**
 * POSTs [body] (JSON) to [url]. Any 2xx is a success; 429 is NETWORK_TOO_MANY_REQUESTS, another
 * 4xx NETWORK_CLIENT_ERROR (not worth sending again), 5xx NETWORK_SERVER_ERROR; a timeout is
 * NETWORK_TIMEOUT and another transport failure NETWORK_ERROR.
 */
internal suspend fun postTelemetry(
    client: OkHttpClient,
    url: String,
    body: String,
    retryStrategy: RetryStrategy,
): CXResult<Unit> = withIOContext {
    try {
        // The request is built inside the try, so an exception from building it is caught by the
        // general Exception branch below rather than escaping.
        val request = Request.Builder()
            .url(url)
            .markInternal()
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // use closes the response on every branch of the when. Only the status code is read, and
        // the body is left unread.
        executeWithRetry(client, request, retryStrategy, null).use { response ->
            when (response.code) {
                in 200..299 -> Unit.toSuccess()
                // This branch must stay above the 400..499 range: when takes the first match, so
                // 429 would otherwise be reported as NETWORK_CLIENT_ERROR.
                429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}")
                in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}")
                else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
            }
        }
    } catch (ce: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
        // Failure. This catch must stay first, because the final Exception catch would also match
        // it.
        throw ce
    } catch (e: InterruptedIOException) {
        // Checked before IOException, which it extends.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        // e.message may be null, and it is passed through as is.
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        // A malformed URL ends up here.
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

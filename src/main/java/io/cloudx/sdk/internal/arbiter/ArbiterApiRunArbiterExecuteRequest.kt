package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

import kotlin.collections.emptyMap

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Runs the request with retries and turns every outcome into a CXResult; only coroutine
 * cancellation leaves as an exception.
 */
private suspend fun executeArbiterRequest(
    client: OkHttpClient,
    request: Request,
    strategy: RetryStrategy,
    timeoutMillis: Long?,
): CXResult<ArbiterResponse> {
    return try {
        executeWithRetry(
            client = client,
            request = request,
            retryStrategy = strategy,
            timeoutMs = timeoutMillis
        ).use { response ->
            val body = response.body?.string().orEmpty()
            // The body is read once, inside use, before the response is closed, so the error
            // branches can include it in their messages.
            when (response.code) {
                200 -> jsonToArbiterResponse(body)
                // 204 is a success with no winner: platform NONE, no bid id and no extras.
                204 -> ArbiterResponse(
                    platform = CloudXArbiterPlatform.NONE,
                    platformName = CloudXArbiterPlatform.NONE.name,
                    bidId = null,
                    extras = emptyMap()
                ).toSuccess()
                // Must come before the 400..499 branch, since when takes the first match and 429
                // would otherwise become a generic client error.
                429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(message = "HTTP ${response.code}: $body")
                in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(message = "HTTP ${response.code}: $body")
                else -> CloudXErrorCode.NETWORK_ERROR.toFailure(message = "HTTP ${response.code}: $body")
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller's coroutine stops the work instead of being reported
        // as a failure.
        throw e
    } catch (e: InterruptedIOException) {
        // Must stay above the IOException catch: InterruptedIOException is a subclass and would
        // otherwise be reported as a plain network error.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(message = e.message, cause = e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(message = e.message, cause = e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(message = e.message, cause = e)
    }
}

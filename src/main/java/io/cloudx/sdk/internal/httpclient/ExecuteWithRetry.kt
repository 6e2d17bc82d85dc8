/*
 * Runs an OkHttp request with retries from a coroutine: executeWithRetry loops over the attempts,
 * await turns the callback into a suspension, isRetryable decides which responses get another try,
 * and delayBeforeRetryMs spaces the attempts.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sends [request] on [client] and makes up to [RetryStrategy.maxAttempts] attempts: a transport
 * failure (timeouts included), an HTTP 429 or a 5xx is tried again after the strategy's delay;
 * any other response is returned at once. The last attempt's response is returned, or its
 * exception thrown. [timeoutMs] bounds each attempt (the client's call timeout when null);
 * cancelling the coroutine cancels the call in flight.
 */
internal suspend fun executeWithRetry(
    client: OkHttpClient,
    request: Request,
    retryStrategy: RetryStrategy,
    timeoutMs: Long?,
): Response {
    var attempt = 1
    while (true) {
        // With maxAttempts of 1 or less, the first attempt is already the last.
        val isLastAttempt = attempt >= retryStrategy.maxAttempts
        val response = try {
            client.newCall(request).await(timeoutMs)
        } catch (e: IOException) {
            if (isLastAttempt) throw e
            CXLogger.d("executeWithRetry", "${request.url.encodedPath} attempt $attempt failed: $e")
            null
        }
        if (response != null) {
            if (isLastAttempt || !response.isRetryable()) return response
            CXLogger.d("executeWithRetry", "${request.url.encodedPath} attempt $attempt got HTTP ${response.code}")
            // A response that is retried is closed first, so its connection is released.
            response.close()
        }
        delay(retryStrategy.delayBeforeRetryMs(attempt))
        attempt++
    }
}

private fun Response.isRetryable(): Boolean = code == 429 || code >= 500

/**
 * For Exponential with a base of 100 ms, the waits after attempts 1, 2 and 3 are 100, 200 and 400
 * ms, capped at maxDelayMs; Constant adds a random 0 to randomizationMs to delayMs.
 */
private fun RetryStrategy.delayBeforeRetryMs(failedAttempt: Int): Long = when (this) {
    RetryStrategy.None -> 0L
    is RetryStrategy.Constant -> delayMs + Random.nextLong(randomizationMs + 1)
    is RetryStrategy.Exponential -> (baseDelayMs shl (failedAttempt - 1)).coerceAtMost(maxDelayMs)
}

private suspend fun Call.await(timeoutMs: Long?): Response {
    // Set on this call only, before it is enqueued.
    timeoutMs?.let { timeout().timeout(it, TimeUnit.MILLISECONDS) }
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before this resume, the lambda closes the
                // response that arrived too late.
                continuation.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }
}

/*
 * Posts a JSON session init request on the IO context and returns the nuid from a 200 reply as a
 * CXResult. Every other outcome, except cancellation of the calling coroutine, becomes a failure
 * code rather than an exception.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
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
import org.json.JSONObject

/**
 * Calls Nefta's session init at [sdkEndpoint]; the answer carries the user id (nuid).
 */
internal class CXNeftaApi(
    context: Context,
    private val sdkEndpoint: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    data class InitResponse(val nuid: String)

    suspend fun init(body: JSONObject, headers: Map<String, String>): CXResult<InitResponse> = withIOContext {
        try {
            val request = Request.Builder()
                .url(sdkEndpoint)
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                .build()
            // executeWithRetry gets RetryStrategy.None here; use closes the response after the
            // body has been read inside the block.
            executeWithRetry(httpClient, request, RetryStrategy.None, null).use { response ->
                val text = response.body?.string().orEmpty()
                // Example: 404 maps to NETWORK_CLIENT_ERROR, 503 to NETWORK_SERVER_ERROR, and 204
                // or 302 to NETWORK_ERROR.
                when (response.code) {
                    // A body that is not JSON, lacks nuid or holds a blank one all end as
                    // NETWORK_INVALID_RESPONSE, because optString gives an empty string for a
                    // missing key.
                    200 -> runCatching { JSONObject(text).optString("nuid") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { InitResponse(it).toSuccess() }
                        ?: CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Nefta init: no nuid")
                    in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}")
                    in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}")
                    else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the calling coroutine is not reported as a network
            // failure.
            throw ce
        } catch (e: InterruptedIOException) {
            // Caught before IOException, its supertype, so that timeouts get their own code.
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        } catch (e: IOException) {
            CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
        } catch (e: Exception) {
            // Anything else, such as an endpoint that Request.Builder.url rejects, becomes
            // INTERNAL_ERROR.
            CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
        }
    }
}

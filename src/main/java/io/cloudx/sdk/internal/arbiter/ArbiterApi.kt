/*
 * Builds one authenticated JSON POST per call and hands it to executeArbiterRequest on the IO
 * context. RetryStrategy.None means a failed attempt is not repeated. The OkHttp client comes from
 * httpClientFor, which defaults to CloudX's gzip client for the endpoint and can be replaced
 * through the constructor.
 */
package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts arbiter requests to [endpointUrl], once each: the arbiter answers within [timeoutMs] or
 * the caller picks locally.
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClientFor: (String) -> OkHttpClient = { url -> CloudXHttpClient.gzipClientFor(context, url) },
) {
    suspend fun runArbiter(appKey: String, body: JSONObject): CXResult<ArbiterResponse> {
        // The request carries the app key as a bearer token, the V3 payload version marking, the
        // internal marker, and an ARBITER tag keyed by CXRequestType's class, which OkHttp lets
        // later code read back by that class.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return withIOContext {
            // The client is obtained for the endpoint on every call. A null timeoutMs is passed
            // through to executeArbiterRequest unchanged.
            executeArbiterRequest(httpClientFor(endpointUrl), request, RetryStrategy.None, timeoutMs)
        }
    }
}

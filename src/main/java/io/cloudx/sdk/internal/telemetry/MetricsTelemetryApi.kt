/*
 * Posts a single metrics JSON object, not an array, through the shared postTelemetry. A fresh
 * client is chosen per URL and no retry strategy is applied.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.util.CXResult
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Posts one batch of metrics, once: the tracker drops a batch whose send fails.
 */
internal class MetricsTelemetryApi(
    context: Context,
    private val httpClientFor: (String) -> OkHttpClient = { url -> CloudXHttpClient.gzipClientFor(context, url) },
) {
    // RetryStrategy.None is passed instead of a configurable strategy, so there is no updateRetry
    // here.
    suspend fun post(url: String, json: JSONObject): CXResult<Unit> =
        postTelemetry(httpClientFor(url), url, json.toString(), RetryStrategy.None)
}

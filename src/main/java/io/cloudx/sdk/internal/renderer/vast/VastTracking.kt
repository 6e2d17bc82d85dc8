/*
 * Sends each tracking URL as a fire-and-forget GET on the renderer's shared HTTP client; the calls
 * run asynchronously and their results are thrown away.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

/** Fires VAST tracking pixels: one GET per URL, answers ignored. */
internal object VastTracking {

    /**
     * Closing each response frees its connection. Failures are swallowed because a lost pixel gets
     * no retry here.
     */
    private val ignoreResponse = object : Callback {
        override fun onFailure(call: Call, e: IOException) = Unit

        override fun onResponse(call: Call, response: Response) = response.close()
    }

    fun fire(context: Context, urls: List<String>) {
        if (urls.isEmpty()) return
        val client = CloudXHttpClient.rendererInstance(context)
        // A URL that OkHttp can't parse as http or https, even after trimming, is skipped
        // silently.
        urls.mapNotNull { it.trim().toHttpUrlOrNull() }.forEach { url ->
            client.newCall(Request.Builder().url(url).build()).enqueue(ignoreResponse)
        }
    }
}

package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Single loader class for fullscreen formats. Formats share the load lifecycle; only the
 * load function passed in at construction differs.
 */
internal class FullscreenLoader<T>(
    private val context: Context,
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = {
        AdRequest.Builder().setRequestAgent("cloudx").build()
    },
    private val loadFn: (Context, String, AdRequest, (T?, Int?, ResponseInfo?) -> Unit) -> Unit
) : WaterfallAdLoader<T> {

    override fun load(callbacks: AdLoadCallbacks<in T>) {
        val request = requestFactory()
        // Success is decided by the ad being non-null, not by the error code.
        loadFn(context, adUnitId, request) { loaded, errorCode, responseInfo ->
            if (loaded != null) {
                callbacks.onLoaded(this, loaded, AdapterResponseReader.extract(responseInfo))
            } else {
                // A missing error code is mapped as 0.
                callbacks.onFailed(this, toLoadErrorKind(errorCode ?: 0), AdapterResponseReader.extract(responseInfo))
            }
        }
    }

    override fun pause() { /* no-op */ }
    override fun resume() { /* no-op */ }

    // Fullscreen ads are not attached to a view, so there is no listener to detach.
    override fun detachForServe() { /* no-op */ }

    override fun destroy() {
        // Nothing to release here; the loaded ad is dropped with its reference.
        logger.d("[$adUnitId] FullscreenLoader destroy (no-op; reference dropped)")
    }
}

/*
 * Loads one native ad through an AdLoader and wraps it in a GwNativeAd that this loader owns. On
 * each load, a NativeLoadCallbacks bridge is built and passed to buildFn, which both builds the
 * loader and starts it. A successful load stores the wrapper as held and reports it. Impressions
 * and clicks go to the held wrapper's handlers, and failure codes are mapped through
 * toLoadErrorKind. Destroy unlinks and destroys the held ad and then drops both references.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Dedicated loader for NATIVE. The loaded NativeAd is held in a [GwNativeAd] owned by this
 * loader and destroyed in [destroy].
 */
internal class NativeLoader(
    private val context: Context,
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = {
        AdRequest.Builder().setRequestAgent("cloudx").build()
    },
    // Builds the AdLoader and starts the load.
    private val buildFn: (
        context: Context,
        adUnitId: String,
        request: AdRequest,
        callbacks: NativeLoadCallbacks
    ) -> AdLoader = Companion::realBuild
) : WaterfallAdLoader<GwNativeAd> {

    // Holds the loader that buildFn returned, until destroy clears it.
    private var gmaLoader: AdLoader? = null
    // Stays null until a load succeeds, and again after destroy.
    private var held: GwNativeAd? = null

    override fun load(callbacks: AdLoadCallbacks<in GwNativeAd>) {
        val nativeCallbacks = object : NativeLoadCallbacks {
            override fun onNativeLoaded(ad: NativeAd) {
                // The wrapper is linked back to this loader here, and destroy clears that link.
                val gw = GwNativeAd(ad)
                gw.owner = this@NativeLoader
                held = gw
                callbacks.onLoaded(
                    this@NativeLoader,
                    gw,
                    AdapterResponseReader.extract(ad.responseInfo)
                )
            }

            // If no ad is held, or the wrapper has no handler set, the event is dropped.
            override fun onImpression() {
                held?.onImpression?.invoke()
            }

            override fun onClick() {
                held?.onClick?.invoke()
            }

            // The code arrives as a plain Int, so it needs no null default before mapping.
            override fun onFailed(errorCode: Int, responseInfo: ResponseInfo?) {
                callbacks.onFailed(
                    this@NativeLoader,
                    toLoadErrorKind(errorCode),
                    AdapterResponseReader.extract(responseInfo)
                )
            }
        }
        // Callbacks may fire at any time after this call, because buildFn has already started the
        // load.
        gmaLoader = buildFn(context, adUnitId, requestFactory(), nativeCallbacks)
    }

    override fun pause() { /* no-op for native */
    }

    override fun resume() { /* no-op for native */
    }

    override fun detachForServe() { /* no-op for native */
    }

    // The order is: clear the owner, destroy the NativeAd, then drop the references.
    override fun destroy() {
        held?.owner = null
        held?.ad?.destroy()
        held = null
        gmaLoader = null
        logger.d("[$adUnitId] NativeLoader destroy (NativeAd destroyed)")
    }

    private companion object {
        /**
         * Each native ad delivered by the builder is forwarded to onNativeLoaded. Other ad events
         * go through a NativeLoaderListener built from the same callbacks, and the load is started
         * before the loader is returned.
         */
        fun realBuild(
            context: Context,
            adUnitId: String,
            request: AdRequest,
            cb: NativeLoadCallbacks
        ): AdLoader {
            val listener = NativeLoaderListener(cb)
            val loader = AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd -> cb.onNativeLoaded(nativeAd) }
                .withAdListener(listener)
                .build()
            loader.loadAd(request)
            return loader
        }
    }
}

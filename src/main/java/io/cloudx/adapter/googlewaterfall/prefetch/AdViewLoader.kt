/*
 * Wraps a banner-style ad view so the waterfall can load, pause, resume, detach and destroy it.
 * Each load installs a listener that bridges the view's events to the caller's callbacks, logs
 * paid events, and then starts a request. Both detachForServe and destroy replace that listener
 * with a shared empty one, so later view events stop reaching those callbacks. Failures in pause,
 * resume and listener swaps are caught and only logged.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView

import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * Prefetch loader for banner-style ads. Wraps a [BaseAdView] as a [WaterfallAdLoader].
 */
internal class AdViewLoader(
    val adView: BaseAdView,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = {
        AdRequest.Builder().setRequestAgent("cloudx").build()
    }
) : WaterfallAdLoader<BaseAdView> {

    override fun load(callbacks: AdLoadCallbacks<in BaseAdView>) {
        // The listener is set before the request starts so that the load result can reach the
        // callbacks. It also receives this loader.
        adView.adListener = AdViewLoadListener(callbacks, this)
        // Log paid events for diagnostics.
        adView.setOnPaidEventListener { adValue ->
            logger.d("[${adView.adUnitId}] OnPaidEvent valueMicros=${adValue.valueMicros} currency=${adValue.currencyCode} precision=${adValue.precisionType}")
        }
        // The factory is called on every load, so each load gets a fresh request.
        adView.loadAd(requestFactory())
    }

    override fun pause() {
        try { adView.pause() } catch (e: Throwable) { logger.w("[${adView.adUnitId}] pause failed: ${e.message}") }
    }

    override fun resume() {
        try { adView.resume() } catch (e: Throwable) { logger.w("[${adView.adUnitId}] resume failed: ${e.message}") }
    }

    override fun detachForServe() {
        // Swap to a no-op listener so listener events no longer reach the load callbacks.
        try {
            adView.adListener = NoOpAdListener
        } catch (e: Throwable) {
            logger.w("[${adView.adUnitId}] detachForServe failed: ${e.message}")
        }
    }

    // The listener is swapped out before the view is torn down, so events raised during teardown
    // are not passed on. The destroy call itself is not guarded, so its exceptions reach the
    // caller.
    override fun destroy() {
        try {
            adView.adListener = NoOpAdListener
        } catch (e: Throwable) {
            logger.w("[${adView.adUnitId}] destroy detach failed: ${e.message}")
        }
        adView.destroy()
    }

    private companion object {
        /**
         * One empty listener is shared by every instance.
         */
        private val NoOpAdListener: AdListener = object : AdListener() {}
    }
}

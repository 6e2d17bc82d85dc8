/*
 * Adapts MraidFullscreenAd to the interstitial adapter API. FullscreenBidAdapterDelegate holds the
 * engine together with TTL, ready-state and leak tracking, and the listener object turns engine
 * callbacks into adapter events. load, isAdReady and destroy pass straight through to the
 * delegate, while show also reports any error code the delegate returns.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * Bid interstitial adapter that renders HTML/MRAID ADM through [MraidFullscreenAd]; the
 * counterpart of the VAST interstitial, with the same TTL gate and leak marker.
 */
internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    wallTime: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
) : CloudXInterstitialAdapter() {

    /**
     * The engine's listener is built while delegate is still being initialised; it reads delegate
     * only inside callbacks, which FullscreenAd promises never fire during construction.
     */
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = MraidFullscreenAd(
            context = context,
            adm = adm,
            mraidWebView = mraidWebView,
            closeButtonDelay = closeButtonDelay,
            isReward = false,
            rendererTelemetry = rendererTelemetry,
            listener = createFullscreenAdListener(),
        ),
        leakMetricName = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = wallTime,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
    )

    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
        // Each terminal callback first marks delivery on the delegate, then sets or clears the
        // loaded state, and only then notifies the listener, so isAdReady already agrees when the
        // listener runs.
        override fun onLoad() {
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() { listener.onAdDisplayed() }

        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            // Clearing loaded after a failed present means isAdReady turns false and the same ad
            // isn't offered again.
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() { listener.onAdImpression() }

        override fun onClick() { listener.onAdClicked() }

        override fun onComplete() { /* no-op for interstitial */ }

        override fun onHide() {
            // Hiding also clears loaded, so a shown interstitial doesn't report ready again.
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null code from the delegate is turned into an error here, because no engine
        // callback reports it.
        val code = delegate.show(params.activity)
        if (code != null) listener.onAdError(code.toCloudXError())
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()
}

/*
 * Adapts a VAST bid to the CloudX interstitial adapter contract by wrapping a fullscreen ad, built
 * from the bid markup, in a FullscreenBidAdapterDelegate. The fullscreen ad is created with a
 * listener defined here, and that listener turns the ad's lifecycle callbacks into delegate state
 * updates plus CloudX listener events. Load, show, readiness and destroy requests from the SDK are
 * passed straight to the delegate, which also receives the ttl and the bid receipt time.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * Bid interstitial adapter that renders from VAST ADM inside a CloudX fullscreen ad wrapper;
 * extends the CloudX adapter interstitial ABI.
 *
 * `adm` is forwarded verbatim to [VastFullscreenAd].
 */
internal class VastBidInterstitial(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    timeProviderService: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    createFullscreenAd: (FullscreenAd.Listener) -> FullscreenAd = { engineListener ->
        VastFullscreenAd(
            context = context,
            adm = adm,
            vastWebView = vastWebView,
            playerConfig = playerConfig,
            isReward = false,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXInterstitialAdapter() {

    // Built during construction. createFullscreenAd receives this class's own listener, and the
    // leak metric name tags the delegate as the interstitial variant.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
    )

    // The returned object reads delegate only when a callback fires, which is after construction
    // has assigned it. Each terminal outcome (load, load error, show error, hide) calls
    // markTerminalDelivered first, then updates the loaded state, and only then notifies the
    // CloudX listener.
    private fun createFullscreenAdListener(): FullscreenAd.Listener = object : FullscreenAd.Listener {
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

        // A failed presentation is tracked under its own metric, then reported with the same
        // generic internal error code as a load failure.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_interstitial_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() { listener.onAdImpression() }

        override fun onClick() { listener.onAdClicked() }

        // Interstitials grant nothing on completion, so finishing playback neither changes
        // delegate state nor notifies the listener.
        override fun onComplete() { /* no-op for interstitial */ }

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    // delegate.show returns null on success, and success is reported later through onShow. A
    // non-null code is converted and sent to onAdError immediately.
    override fun show(params: CloudXAdapterShowParams) {
        val code = delegate.show(params.activity)
        if (code != null) listener.onAdError(code.toCloudXError())
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()
}

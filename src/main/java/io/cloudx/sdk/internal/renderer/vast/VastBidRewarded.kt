/*
 * Adapts a VAST bid to the CloudX rewarded adapter contract by wrapping a fullscreen ad, built
 * from the bid markup with isReward set, in a FullscreenBidAdapterDelegate. A listener defined
 * here receives the ad's lifecycle callbacks and turns them into delegate state updates and CloudX
 * rewarded listener events. Playback completion grants the reward passed in at construction. Load,
 * show, readiness and destroy requests from the SDK are passed straight to the delegate, which
 * also receives the ttl and the bid receipt time.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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
 * Bid rewarded adapter that renders from VAST ADM; extends the CloudX adapter rewarded ABI.
 *
 * Uses the leak marker `"fullscreen_rewarded_leak"`.
 *
 * `adm` is forwarded verbatim to [VastFullscreenAd].
 */
internal class VastBidRewarded(
    context: Context,
    adm: String,
    vastWebView: VastWebView,
    playerConfig: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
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
            isReward = true,
            omidCreativeInfo = omidCreativeInfo,
            listener = engineListener,
            rendererTelemetry = rendererTelemetry,
        )
    },
) : CloudXRewardedAdapter() {

    // Created while the adapter is being constructed. The factory is handed this class's listener,
    // so the fullscreen ad reports back through it from its first callback.
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = createFullscreenAd(createFullscreenAdListener()),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
    )

    // Callbacks read delegate lazily, so the object can be built before delegate is assigned.
    // Load, load error, show error, completion and hide each call markTerminalDelivered before any
    // other delegate update or listener event.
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

        // A presentation failure is tracked under the rewarded metric, clears the loaded state,
        // and surfaces the generic internal error code.
        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() { listener.onAdImpression() }

        // Completion marks a terminal delivery but leaves the loaded state alone; hide clears it
        // later. Telemetry is recorded before onUserRewarded, which receives the same reward
        // instance on every completion.
        override fun onComplete() {
            delegate.markTerminalDelivered()
            rendererTelemetry.track("fullscreen_reward_earned")
            listener.onUserRewarded(reward)
        }

        override fun onClick() { listener.onAdClicked() }

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    // A null result means presentation started and will be confirmed through onShow. A non-null
    // code is converted to a CloudX error and reported straight away.
    override fun show(params: CloudXAdapterShowParams) {
        val code = delegate.show(params.activity)
        if (code != null) listener.onAdError(code.toCloudXError())
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()
}

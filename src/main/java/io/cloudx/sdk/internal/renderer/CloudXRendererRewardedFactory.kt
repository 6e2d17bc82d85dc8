/*
 * Builds a rewarded ad adapter from bid markup by choosing a renderer from the creative type. For
 * HTML and VAST it makes a time provider, constructs the matching WebView, reports how long that
 * construction took to telemetry, and then hands the WebView, reward, listener, bid TTL and
 * receipt time to an MRAID or VAST rewarded adapter. OMID creative info is built from the bid id
 * and the adomain list in both branches. A native creative throws instead of returning an adapter.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import kotlin.time.Duration

/**
 * Factory for creating rewarded [CloudXRewardedAdapter] instances backed by renderer
 * implementations (MRAID/HTML and VAST) with close delay.
 */
internal object CloudXRendererRewardedFactory {

    /**
     * The TTL and receipt timestamp pass through untouched, so calling with the defaults gives the
     * adapter DEFAULT_BID_TTL and a null receipt time.
     */
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        ttl: Duration = DEFAULT_BID_TTL,
        bidReceivedAtElapsedRealtime: Long? = null,
        rendererTelemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXRewardedAdapter {
        logger.d("Creating rewarded adapter with creativeType=$creativeType")

        return when (creativeType) {
            // HTML creatives go to an MRAID WebView, and the OMID info is attached to that WebView
            // rather than to the adapter.
            CreativeType.HTML -> TimeProviderService().let { wall ->
                val t0 = wall.uptimeMillis()
                // The rewarded HTML creative uses the INTERSTITIAL MRAID placement type, the same
                // as the interstitial factory.
                val webView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INTERSTITIAL,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    rendererTelemetry = rendererTelemetry,
                )
                // Only WebView construction is timed; coerceAtLeast(0) turns a negative difference
                // into 0, e.g. t0 = 500 and a later reading of 498 reports 0.
                rendererTelemetry.track(
                    metric = "renderer_webview_create_ms",
                    durationMs = (wall.uptimeMillis() - t0).coerceAtLeast(0L),
                )
                // The close delay comes from playerConfig?.closeDelay, so a null config hands null
                // to resolveCloseButtonDelay.
                MraidBidRewarded(
                    context = context,
                    adm = adm,
                    mraidWebView = webView,
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    wallTime = TimeProviderService(),
                    ttl = ttl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                )
            }
            // The VAST branch reuses the same time provider for timing, the WebView and the
            // adapter.
            CreativeType.VAST -> TimeProviderService().let { wall ->
                val t0 = wall.uptimeMillis()
                val webView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    wallTime = wall,
                )
                rendererTelemetry.track(
                    metric = "renderer_webview_create_ms",
                    durationMs = (wall.uptimeMillis() - t0).coerceAtLeast(0L),
                )
                // The VAST adapter takes the whole player config and the OMID info itself, unlike
                // the HTML branch.
                VastBidRewarded(
                    context = context,
                    adm = adm,
                    vastWebView = webView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    reward = reward,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = wall,
                    ttl = ttl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                )
            }
            // error() throws IllegalStateException, so callers must not route NATIVE creatives to
            // a rewarded placement.
            CreativeType.NATIVE -> {
                // Native creatives can't be rendered on a rewarded placement.
                error("CloudX NATIVE creative on a rewarded placement -- not renderable")
            }
        }
    }
}

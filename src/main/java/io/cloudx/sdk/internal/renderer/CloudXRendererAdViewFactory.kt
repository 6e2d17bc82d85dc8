/*
 * Builds a banner or MREC adapter around a freshly made WebView for HTML or VAST markup. One
 * OmidCreativeInfo, built from the bid id and the advertiser domains, feeds whichever view is
 * built. The time spent constructing the WebView is reported under the same telemetry metric for
 * both kinds.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidAdView
import io.cloudx.sdk.internal.renderer.mraid.MraidOmidController
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidAdView
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Factory for inline (banner/MREC) [CloudXAdViewAdapter]s backed by the renderer:
 * HTML creatives -> MraidBidAdView, VAST creatives -> VastBidAdView.
 */
internal object CloudXRendererAdViewFactory {

    /**
     * @param loggingAuctionId The bid id, for logs and the OMID creative info.
     * @param omidInlineVideoEnabled Whether inline VAST video is measured with OMID.
     * @param inlineVideoMuteEnabled Whether videos inside inline HTML creatives are kept muted.
     * @throws IllegalStateException if native creative type is passed
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        adSize: CloudXAdViewSize,
        rendererTelemetry: RendererTelemetry,
        loggingAuctionId: String? = null,
        adomain: List<String>? = null,
        omidInlineVideoEnabled: Boolean,
        inlineVideoMuteEnabled: Boolean,
    ): CloudXAdViewAdapter {
        logger.d("Creating banner adapter with creativeType=$creativeType for bid $loggingAuctionId")
        // contentUrl is derived from the advertiser domains. The HTML path hands this info to its
        // web view; the VAST path hands it only to the OMID controller.
        val omidCreativeInfo = OmidCreativeInfo(
            bidId = loggingAuctionId,
            contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
        )
        val wall = TimeProviderService()
        // Uptime is read just before the WebView constructor, so the metric covers that
        // construction only.
        val t0 = wall.uptimeMillis()
        // The when covers every CreativeType. NATIVE throws IllegalStateException through error,
        // so native bids must be routed elsewhere before this call.
        return when (creativeType) {
            // The telemetry object reaches both the web view and the ad view, so both report
            // through it.
            CreativeType.HTML -> {
                // Uses the inline placement type and a link handler built from this context;
                // inlineVideoMuteEnabled is used only on this path.
                val webView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INLINE,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = omidCreativeInfo,
                    inlineVideoMuteEnabled = inlineVideoMuteEnabled,
                )
                // coerceAtLeast keeps the reported duration from going below zero.
                rendererTelemetry.track(
                    metric = "renderer_webview_create_ms",
                    durationMs = (wall.uptimeMillis() - t0).coerceAtLeast(0L),
                )
                // adSize is handed only to the HTML view; the VAST view gets no size.
                MraidBidAdView(
                    context = context,
                    adm = adm,
                    mraidWebView = webView,
                    adSize = adSize,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                )
            }
            CreativeType.VAST -> {
                // The VAST view gets the same TimeProviderService as its wallTime.
                val webView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    wallTime = wall,
                )
                rendererTelemetry.track(
                    metric = "renderer_webview_create_ms",
                    durationMs = (wall.uptimeMillis() - t0).coerceAtLeast(0L),
                )
                // playerConfig reaches only the VAST view; the HTML path ignores it.
                VastBidAdView(
                    context = context,
                    adm = adm,
                    vastWebView = webView,
                    playerConfig = playerConfig,
                    omid = if (omidInlineVideoEnabled) {
                        // Built only when omidInlineVideoEnabled is true; otherwise VastBidAdView
                        // gets null and no controller is created.
                        MraidOmidController(
                            omidCreativeInfo = omidCreativeInfo,
                            omidManager = OmidManager.instance(context),
                            sessionFactory = OmidSessionFactory,
                            telemetry = rendererTelemetry,
                        )
                    } else {
                        null
                    },
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                )
            }
            // Native bids are routed to the native renderer before this factory.
            CreativeType.NATIVE -> error("CloudX NATIVE creative on a banner placement -- not renderable here")
        }
    }
}

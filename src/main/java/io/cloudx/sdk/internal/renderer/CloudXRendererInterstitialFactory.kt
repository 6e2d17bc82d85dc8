package io.cloudx.sdk.internal.renderer

import android.content.Context

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import kotlin.time.Duration

/**
 * Factory for creating [CloudXInterstitialAdapter] instances that use renderer implementations.
 *
 * Currently supports:
 * - HTML creatives -> MraidBidInterstitial
 * - VAST creatives -> VastBidInterstitial
 */
internal object CloudXRendererInterstitialFactory {

    /**
     * Creates a renderer-backed interstitial adapter for the given ad markup.
     *
     * @param context Android context
     * @param adm Ad markup (HTML or VAST XML)
     * @param listener Callback listener for ad lifecycle events
     * @param creativeType The type of creative (HTML, VAST, etc.)
     * @param playerConfig Player config (close delay, VAST settings); nullable.
     * @param ttl How long the bid is valid from bid receipt
     * @param bidReceivedAtElapsedRealtime The elapsedRealtime() timestamp when the bid was received.
     *   This ensures bid expiration accounts for time spent in bidding and loading.
     * @param bidId The bid id, passed into the OMID creative info.
     * @param adomain The bid's `adomain` list, resolved into OMID's contentUrl field.
     * @return CloudXInterstitialAdapter instance, either MraidBidInterstitial (for HTML/MRAID) or VastBidInterstitial (for VAST)
     * @throws IllegalStateException if native creative type is passed
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        playerConfig: PlayerConfig?,
        ttl: Duration = DEFAULT_BID_TTL,
        bidReceivedAtElapsedRealtime: Long? = null,
        rendererTelemetry: RendererTelemetry,
        bidId: String? = null,
        adomain: List<String>? = null,
    ): CloudXInterstitialAdapter {
        logger.d("Creating interstitial adapter with creativeType=$creativeType")

        return when (creativeType) {
            // One TimeProviderService is shared by the webview timing, VastWebView and
            // VastBidInterstitial, so all three read the same clock.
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
                // Expiry is measured from bidReceivedAtElapsedRealtime when it is given, so time
                // spent bidding and loading counts against ttl.
                VastBidInterstitial(
                    context = context,
                    adm = adm,
                    vastWebView = webView,
                    playerConfig = playerConfig,
                    omidCreativeInfo = OmidCreativeInfo(
                        bidId = bidId,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomain),
                    ),
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProviderService = wall,
                    ttl = ttl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                )
            }
            // The HTML branch builds the webview with its own wall clock, but MraidBidInterstitial
            // is handed a separate TimeProviderService.
            CreativeType.HTML -> TimeProviderService().let { wall ->
                val t0 = wall.uptimeMillis()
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
                rendererTelemetry.track(
                    metric = "renderer_webview_create_ms",
                    durationMs = (wall.uptimeMillis() - t0).coerceAtLeast(0L),
                )
                MraidBidInterstitial(
                    context = context,
                    adm = adm,
                    mraidWebView = webView,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeButtonDelay = resolveCloseButtonDelay(playerConfig?.closeDelay),
                    wallTime = TimeProviderService(),
                    ttl = ttl,
                    bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
                )
            }
            // Throws IllegalStateException, so callers must filter out NATIVE before reaching this
            // factory.
            CreativeType.NATIVE -> {
                // Native creatives can't be rendered on an interstitial placement.
                error("CloudX NATIVE creative on an interstitial placement -- not renderable")
            }
        }
    }
}

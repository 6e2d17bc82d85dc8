/*
 * Serves a VAST video as a banner. load parses the markup and caches the video off the main
 * thread. It then loads the player page into the shared VastWebView, with the OM SDK script when
 * measured, and reports the view as loaded. Container callbacks drive the rest: attachment makes
 * the view visible, the first visibility starts playback and reports the impression once, and
 * later ones only call play. Player events become tracking pixels, click-throughs and, when the
 * video completes or fails, onAdHidden.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.mraid.MraidOmidController
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Inline (banner/MREC) VAST adapter: plays the video in its slot, muted unless the player
 * config says otherwise, from the first time the banner is visible; a tap opens the
 * click-through. [omid] measures it when given.
 */
internal class VastBidAdView(
    private val context: Context,
    private val adm: String,
    private val vastWebView: VastWebView,
    private val playerConfig: PlayerConfig?,
    private val omid: MraidOmidController?,
    private val listener: CloudXAdViewAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
) : CloudXAdViewAdapter(), CloudXAdViewForegroundListener, VastWebView.Listener {

    private val logger = CXLogger.forComponent("VastBidAdView")
    /**
     * Main-thread scope. destroy cancels it, so a load that finishes later doesn't reach the
     * listener.
     */
    private val scope = ThreadUtils.createMainScope("VastBidAdView")
    private val externalLinkHandler = ExternalLinkHandlerImpl(context)

    /**
     * Null until a load succeeds and again after destroy; the callbacks return early while it is
     * null.
     */
    private var creative: VastCreative? = null
    private var impressed = false

    override fun load(params: CloudXAdapterLoadParams) {
        // A refused start ends the load without any listener call.
        if (!params.tryStartNetworkRequest()) return
        scope.launch {
            val loaded = try {
                withIOContext { VastCreative.load(context, adm) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("VAST creative failed to load", e)
                rendererTelemetry.track("renderer_vast_load_error", e.message)
                // Every load failure, including a missing playable rendition, is reported as no
                // fill.
                listener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("VAST creative failed to load", e))
                return@launch
            }
            creative = loaded
            // Set before loadPage so the page's finish reaches this adapter.
            vastWebView.listener = this@VastBidAdView
            // Muted unless a player config exists and sets mutedByDefault to false.
            val page = vastWebView.playerHtml(loaded.media.file, playerConfig?.mutedByDefault ?: true)
            vastWebView.loadPage(omid?.injectInto(page) ?: page)
            // Loaded is reported once the page starts loading, without waiting for it to finish.
            listener.onAdLoaded(vastWebView)
        }
    }

    override fun onAttachedToAdViewContainer() {
        vastWebView.visibility = View.VISIBLE
    }

    override fun onVisibleInAdViewContainer() {
        // Before a successful load nothing happens, not even play.
        val ad = creative?.ad ?: return
        vastWebView.play()
        if (impressed) return
        impressed = true
        VastTracking.fire(context, ad.impressionUrls)
        // Before the page finishes no session exists and this call does nothing; onPageFinished
        // repeats it once impressed is set.
        omid?.fireImpression()
        listener.onAdDisplayed()
        listener.onAdImpression()
    }

    override fun onPageFinished() {
        omid?.onPageFinished(vastWebView)
        if (impressed) omid?.fireImpression()
    }

    override fun onPlayerEvent(event: String) {
        val ad = creative?.ad ?: return
        when (event) {
            "click" -> ad.clickThroughUrl?.let { open(it, ad.clickTrackingUrls) }
            "error" -> {
                rendererTelemetry.track("renderer_vast_playback_error")
                VastTracking.fire(context, ad.errorUrls)
            }
            else -> VastTrackingEvent.fromName(event)
                ?.let { VastTracking.fire(context, ad.trackingEvents[it].orEmpty()) }
        }
        // The video is over: the banner's refresh, held while it played, runs again.
        if (event == "complete" || event == "error") listener.onAdHidden()
    }

    override fun destroy() {
        scope.cancel()
        // The OMID session ends before the WebView is destroyed, and the lease on the cached video
        // is released last.
        omid?.finish()
        vastWebView.destroy()
        creative?.media?.release()
        creative = null
    }

    private fun open(url: String, clickTrackingUrls: List<String>) {
        // A refused URL fires no click tracking and no onAdClicked.
        val clickUrl = RendererClickUrlPolicy.toClickUrl(url) ?: return
        VastTracking.fire(context, clickTrackingUrls)
        externalLinkHandler(clickUrl).onFailure {
            logger.e("Failed to open $clickUrl", it)
            rendererTelemetry.track("renderer_clickthrough_failed", it.message)
        }
        listener.onAdClicked()
    }
}

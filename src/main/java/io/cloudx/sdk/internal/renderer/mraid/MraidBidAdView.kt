/*
 * Drives an inline MRAID banner. load wires the bridge and click collection and loads the
 * creative. The container callbacks push position, state, ready and viewable into the creative,
 * and the first visibility fires the single impression. mraid.expand moves the same WebView into
 * the shared full-screen slot, and once slot.show returns, the WebView goes back to its old place
 * in the banner and collapse is reported.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.CloudXFullscreenActivity
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenPresentation
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Inline (banner/MREC) MRAID adapter. The impression fires the first time the banner is visible
 * in its container; `mraid.expand()` shows the same WebView full screen until it is closed.
 */
internal class MraidBidAdView(
    private val context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    private val adSize: CloudXAdViewSize,
    private val listener: CloudXAdViewAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
) : CloudXAdViewAdapter(), CloudXAdViewForegroundListener, MraidBridge.Listener, FullscreenPresentation {

    private val logger = CXLogger.forComponent("MraidBidAdView")
    private val scope = ThreadUtils.createMainScope("MraidBidAdView")
    /**
     * The slot is shared with every full-screen renderer, so currentPayload is non-null whenever
     * any full-screen ad is on screen, not just this one.
     */
    private val slot = CloudXFullscreenActivity.slot
    private val externalLinkHandler = ExternalLinkHandlerImpl(context)

    /**
     * destroyed blocks an expand that arrives after destroy; expanded blocks a second expand and
     * lets onClose act only while this ad is full screen.
     */
    private var destroyed = false
    private var impressed = false
    private var expanded = false

    override fun load(params: CloudXAdapterLoadParams) {
        if (!params.tryStartNetworkRequest()) return
        // This runs in its own coroutine because collect keeps suspending while the scope lives;
        // each clickthroughEvent becomes onAdClicked.
        scope.launch {
            mraidWebView.registerBridgeIfSupported(MraidBridge(this@MraidBidAdView), logger, rendererTelemetry)
            mraidWebView.clickthroughEvent.collect { listener.onAdClicked() }
        }
        scope.launch {
            when (val result = mraidWebView.loadCreative(context, adm)) {
                is CXResult.Success -> listener.onAdLoaded(mraidWebView)
                is CXResult.Failure -> listener.onAdError(result.error)
            }
        }
    }

    override fun onAttachedToAdViewContainer() {
        mraidWebView.visibility = View.VISIBLE
        // ready is fired last, so a creative that reads position and state in its ready handler
        // finds them already set.
        mraidWebView.runJavaScript(
            MraidJavaScript.setPosition(adSize.w, adSize.h) + MraidJavaScript.setState("default") +
                MraidJavaScript.fireReady(),
        )
    }

    override fun onVisibleInAdViewContainer() {
        // viewable is sent on every visibility, but the impression events below fire only once.
        mraidWebView.runJavaScript(MraidJavaScript.setViewable(true))
        if (impressed) return
        impressed = true
        listener.onAdDisplayed()
        listener.onAdImpression()
        mraidWebView.fireOmidImpression()
    }

    override fun onOpen(url: String) {
        if (mraidWebView.openLink(url, externalLinkHandler, logger, rendererTelemetry)) listener.onAdClicked()
    }

    override fun onExpand() {
        // Ignored while already expanded, after destroy, or while any full-screen ad holds the
        // slot.
        if (expanded || destroyed || slot.currentPayload != null) return
        expanded = true
        // Parent, index and layout params are captured now, before createContent detaches the
        // WebView, so that the collapse can restore it.
        val parent = mraidWebView.parent as? ViewGroup
        val index = parent?.indexOfChild(mraidWebView) ?: -1
        val layoutParams = mraidWebView.layoutParams
        scope.launch {
            try {
                slot.show(context, this@MraidBidAdView)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope in destroy skips the restore and the
                // collapse callback.
                throw e
            } catch (e: Exception) {
                logger.e("Failed to expand the MRAID ad", e)
            }
            // Back into the banner it came from.
            (mraidWebView.parent as? ViewGroup)?.removeView(mraidWebView)
            // coerceAtMost keeps the saved index valid if the banner lost children meanwhile, e.g.
            // index 3 with 2 children becomes 2, which appends.
            if (parent != null) parent.addView(mraidWebView, index.coerceAtMost(parent.childCount), layoutParams)
            expanded = false
            mraidWebView.runJavaScript(
                MraidJavaScript.setPosition(adSize.w, adSize.h) + MraidJavaScript.setState("default"),
            )
            listener.onAdCollapsed()
        }
        listener.onAdExpanded()
    }

    /**
     * Called by the slot to build the full-screen screen. The WebView leaves the banner, and the
     * screen size in dp is reported with state expanded.
     */
    override fun createContent(activity: Activity): View {
        (mraidWebView.parent as? ViewGroup)?.removeView(mraidWebView)
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        root.addView(mraidWebView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val button = CloseButton(activity, ::onClose)
        root.addView(button, FrameLayout.LayoutParams(button.sizePx, button.sizePx, Gravity.TOP or Gravity.END))
        mraidWebView.addOmidFriendlyObstruction(button)
        // Pixels divided by density give dp, e.g. 1080 px at density 2.625 rounds to 411.
        val metrics = activity.resources.displayMetrics
        mraidWebView.runJavaScript(
            MraidJavaScript.setPosition(
                (metrics.widthPixels / metrics.density).roundToInt(),
                (metrics.heightPixels / metrics.density).roundToInt(),
            ) + MraidJavaScript.setState("expanded"),
        )
        return root
    }

    override fun onBackPressed() = onClose()

    /** Collapses an expanded ad; an inline ad in its banner can't close itself. */
    override fun onClose() {
        // This is the only way the close button, back and mraid.close end an expansion; an ad
        // sitting in its banner ignores them.
        if (expanded && slot.currentPayload === this) slot.requestDismiss()
    }

    override fun onUnload() {
        listener.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("MRAID creative unloaded itself"))
    }

    override fun onResize() {
        // Refused with an MRAID error event so the creative learns that resize failed.
        mraidWebView.runJavaScript(MraidJavaScript.fireError("resize is not supported", "resize"))
    }

    override fun destroy() {
        // destroyed is set first so a later expand is refused; cancelling the scope stops click
        // collection and any expansion coroutine before the WebView is destroyed.
        destroyed = true
        scope.cancel()
        if (slot.currentPayload === this) slot.requestDismiss()
        mraidWebView.destroy()
    }

    private companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    }
}

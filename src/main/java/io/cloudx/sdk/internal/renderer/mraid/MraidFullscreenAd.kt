/*
 * Runs a full-screen MRAID creative. load wires the bridge and click collection and loads the ADM.
 * show presents this object through the shared slot and reports hide once slot.show returns.
 * createContent builds the screen every time an Activity is created; the first call fires ready,
 * viewable, show and impression and starts the close-button delay, while later calls only restore
 * the button. The close button, back, close and unload all end through requestDismiss.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.CloudXFullscreenActivity
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FULLSCREEN_DEFAULT_ORIENTATION
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenPresentation
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.screenOrientationFor
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Full-screen MRAID engine: loads the HTML creative into [mraidWebView] and shows it on
 * [CloudXFullscreenActivity] with the SDK's close button, revealed after [closeButtonDelay]. A
 * rewarded ad completes when the close button appears.
 */
internal class MraidFullscreenAd(
    private val context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    private val closeButtonDelay: Duration,
    private val isReward: Boolean,
    private val rendererTelemetry: RendererTelemetry,
    private val listener: FullscreenAd.Listener,
) : FullscreenAd, FullscreenPresentation, MraidBridge.Listener {

    private val logger = CXLogger.forComponent("MraidFullscreenAd")
    private val scope = ThreadUtils.createMainScope("MraidFullscreenAd")
    private val slot = CloudXFullscreenActivity.slot
    private val externalLinkHandler = ExternalLinkHandlerImpl(context)

    /**
     * Weak, so an orientation request can reach the current Activity without keeping a finished
     * one alive.
     */
    private var activity: WeakReference<Activity>? = null
    private var closeButton: CloseButton? = null
    /**
     * These flags live on this object rather than on the Activity, so they survive Activity
     * recreation.
     */
    private var closeRevealed = false
    private var shown = false
    private var completed = false
    /**
     * Kept so that a recreated Activity gets the orientation the creative last asked for.
     */
    private var requestedOrientation = FULLSCREEN_DEFAULT_ORIENTATION

    override fun load() {
        scope.launch {
            mraidWebView.registerBridgeIfSupported(MraidBridge(this@MraidFullscreenAd), logger, rendererTelemetry)
            mraidWebView.clickthroughEvent.collect { listener.onClick() }
        }
        scope.launch {
            when (val result = mraidWebView.loadCreative(context, adm)) {
                is CXResult.Success -> listener.onLoad()
                is CXResult.Failure -> {
                    logger.e("MRAID creative failed to load: ${result.error.message}")
                    listener.onLoadError()
                }
            }
        }
    }

    override fun show(activity: Activity) {
        scope.launch {
            // One full-screen ad at a time.
            if (slot.currentPayload != null) {
                logger.e("Another full-screen ad is on screen")
                listener.onShowError()
                return@launch
            }
            try {
                // Suspends for the whole presentation; the lines after the catch blocks are the
                // normal end of a show.
                slot.show(activity, this@MraidFullscreenAd)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope in destroy skips onHide.
                throw e
            } catch (e: Exception) {
                logger.e("Failed to present the MRAID ad", e)
                listener.onShowError()
                return@launch
            }
            (mraidWebView.parent as? ViewGroup)?.removeView(mraidWebView)
            // Drops the references to the gone Activity so a later orientation request doesn't
            // reach it.
            closeButton = null
            this@MraidFullscreenAd.activity = null
            listener.onHide()
        }
    }

    override fun createContent(activity: Activity): View {
        this.activity = WeakReference(activity)
        // Applied before the content is built, so a new Activity starts in the creative's
        // orientation.
        activity.requestedOrientation = requestedOrientation
        (mraidWebView.parent as? ViewGroup)?.removeView(mraidWebView)
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        root.addView(mraidWebView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        mraidWebView.visibility = View.VISIBLE
        val button = CloseButton(activity, ::close)
        root.addView(button, FrameLayout.LayoutParams(button.sizePx, button.sizePx, Gravity.TOP or Gravity.END))
        mraidWebView.addOmidFriendlyObstruction(button)
        closeButton = button
        if (shown) {
            // Recreated Activity: the new button takes over the old one's state.
            if (closeRevealed) button.reveal() else button.conceal()
            return root
        }
        shown = true
        val metrics = activity.resources.displayMetrics
        // Setup is sent in order: screen size in dp as position, default state, ready, then
        // viewable; e.g. 1080×2400 px at density 2.625 gives 411×914.
        mraidWebView.runJavaScript(
            MraidJavaScript.setPosition(
                (metrics.widthPixels / metrics.density).roundToInt(),
                (metrics.heightPixels / metrics.density).roundToInt(),
            ) + MraidJavaScript.setState("default") + MraidJavaScript.fireReady() +
                MraidJavaScript.setViewable(true),
        )
        listener.onShow()
        listener.onImpression()
        mraidWebView.fireOmidImpression()
        // The delay runs on scope, so destroy cancels it; a rewarded ad completes at the same
        // moment the button appears.
        button.revealAfter(closeButtonDelay, scope) {
            closeRevealed = true
            // Goes through closeButton rather than button, so the button of a recreated Activity
            // is the one revealed.
            closeButton?.reveal()
            if (isReward) complete()
        }
        return root
    }

    override fun onBackPressed() {
        // Back does nothing until the close button shows, so the delay can't be skipped.
        if (closeRevealed) close()
    }

    override fun onOpen(url: String) {
        if (mraidWebView.openLink(url, externalLinkHandler, logger, rendererTelemetry)) listener.onClick()
    }

    /**
     * close and unload from the creative end the ad like the SDK's button, with onHide coming from
     * show.
     */
    override fun onClose() = close()

    override fun onUnload() = close()

    override fun onResize() {
        mraidWebView.runJavaScript(MraidJavaScript.fireError("resize is not supported for interstitials", "resize"))
    }

    override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
        // Stored even when there is no Activity, so createContent applies it later.
        requestedOrientation = screenOrientationFor(forceOrientation)
        activity?.get()?.requestedOrientation = requestedOrientation
    }

    override fun destroy() {
        // Cancelling first stops loading, click collection and the close timer, and skips onHide
        // in a pending show.
        scope.cancel()
        if (slot.currentPayload === this) slot.requestDismiss()
        mraidWebView.destroy()
    }

    private fun complete() {
        // Limits onComplete to once per object, even across Activity recreation.
        if (completed) return
        completed = true
        listener.onComplete()
    }

    private fun close() {
        // Only the current payload dismisses, so a late call can't close another full-screen ad.
        if (slot.currentPayload === this) slot.requestDismiss()
    }

    private companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
    }
}

/*
 * Runs a full-screen VAST ad through the shared full-screen activity slot. load caches the
 * creative. show hands this object to the slot, and when slot.show returns, the WebView is paused
 * and detached and onHide is reported. createContent builds the view tree each time the activity
 * is created, but starts the video, impression and end-card plan only the first time. One WebView
 * shows the player and then each end card: cardIndex stays -1 during the video, and videoEnded
 * turns true once the video completes, fails or is skipped.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.CloudXFullscreenActivity
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenPresentation
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.mraid.MraidOmidController
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.resolveCloseButtonDelay
import io.cloudx.sdk.internal.renderer.screenOrientationFor
import io.cloudx.sdk.internal.renderer.vast.endcard.VastEndCardController
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Full-screen VAST engine. Load parses the ADM and caches its video; show plays it on
 * [CloudXFullscreenActivity], then the end cards (companion, then double end cards).
 *
 * The close button skips the video after the player config's skip delay (a rewarded video can't
 * be skipped: its close button appears when it ends), and on an end card it appears after the
 * close delay and moves to the next card.
 */
internal class VastFullscreenAd(
    private val context: Context,
    private val adm: String,
    private val vastWebView: VastWebView,
    private val playerConfig: PlayerConfig?,
    private val isReward: Boolean,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
) : FullscreenAd, FullscreenPresentation, VastWebView.Listener {

    private val logger = CXLogger.forComponent("VastFullscreenAd")
    private val scope = ThreadUtils.createMainScope("VastFullscreenAd")
    /**
     * Shared by all full-screen ads; its current payload tells whether some ad is already on
     * screen.
     */
    private val slot = CloudXFullscreenActivity.slot
    private val externalLinkHandler = ExternalLinkHandlerImpl(context)
    /**
     * Always created; it measures only if the OM SDK can be activated.
     */
    private val omid = MraidOmidController(
        omidCreativeInfo = omidCreativeInfo,
        omidManager = OmidManager.instance(context),
        sessionFactory = OmidSessionFactory,
        telemetry = rendererTelemetry,
    )

    private var creative: VastCreative? = null
    private var endCards: VastEndCardController? = null

    /** Index of the end card on screen; -1 while the video plays. */
    private var cardIndex = -1
    /**
     * True once the video completes, fails or is skipped; player events are then ignored and the
     * close button acts on end cards.
     */
    private var videoEnded = false
    /**
     * Set by the first createContent; it tells a recreated Activity apart from the first
     * presentation.
     */
    private var shown = false
    private var closeButton: CloseButton? = null
    /**
     * Whether the close button has been revealed. It is kept here because the button is rebuilt
     * with each Activity, and back presses check it.
     */
    private var closeRevealed = false
    private var clickOverlay: View? = null

    override fun load() {
        scope.launch {
            // Assigned only on success; on failure it stays null and show reports a show error.
            creative = try {
                withIOContext { VastCreative.load(context, adm) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("VAST creative failed to load", e)
                rendererTelemetry.track("renderer_vast_load_error", e.message)
                listener.onLoadError()
                return@launch
            }
            listener.onLoad()
        }
    }

    override fun show(activity: Activity) {
        scope.launch {
            // Refused before a load has succeeded, or while any payload, this ad included, is in
            // the slot.
            if (creative == null || slot.currentPayload != null) {
                logger.e("VAST ad can't be shown now")
                listener.onShowError()
                return@launch
            }
            try {
                slot.show(activity, this@VastFullscreenAd)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Failed to present the VAST ad", e)
                listener.onShowError()
                return@launch
            }
            // Runs once the presentation is over: the video stops and the WebView leaves the old
            // view tree, so it can be destroyed or attached again.
            vastWebView.pause()
            (vastWebView.parent as? ViewGroup)?.removeView(vastWebView)
            // These views belonged to the finished Activity; while they are null, the close and
            // overlay helpers do nothing.
            closeButton = null
            clickOverlay = null
            listener.onHide()
        }
    }

    override fun createContent(activity: Activity): View {
        // show presents only with a creative, so requireNotNull holds here.
        val ad = requireNotNull(creative).ad
        activity.requestedOrientation = screenOrientationFor(playerConfig?.orientation)
        (vastWebView.parent as? ViewGroup)?.removeView(vastWebView)
        val root = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        root.addView(vastWebView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        vastWebView.visibility = View.VISIBLE
        // Catches taps on an end card that doesn't route its own clicks.
        val overlay = View(activity).apply { setOnClickListener { onCreativeClick() } }
        // Added above the WebView, so while visible it takes the taps meant for the card.
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        clickOverlay = overlay
        playerConfig?.ctaText?.let { ctaText ->
            val cta = Button(activity).apply {
                text = ctaText
                setOnClickListener { onCreativeClick() }
            }
            // Added after the overlay, so the CTA sits above it.
            root.addView(cta, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        }
        val button = CloseButton(activity, ::onClosePressed)
        // Added last, so the close button is on top.
        root.addView(button, FrameLayout.LayoutParams(button.sizePx, button.sizePx, Gravity.TOP or Gravity.END))
        // Before the page finishes, the controller queues this and applies it when the session
        // starts.
        omid.addFriendlyObstruction(button, FriendlyObstructionPurpose.CLOSE_AD, "SDK close button")
        closeButton = button
        updateClickOverlay()
        // A recreated Activity returns here before any load, so the reattached WebView keeps its
        // video or card and the close state carries over.
        if (shown) {
            // Recreated Activity: the new button takes over the old one's state.
            if (closeRevealed) button.reveal() else button.conceal()
            return root
        }
        shown = true
        val metrics = activity.resources.displayMetrics
        // Planned once from the creative, the decConfig, the screen size at first show and the
        // server cards; cardAt gives null past the last card.
        endCards = VastEndCardController(
            vastAd = ad,
            decConfig = playerConfig?.decConfig,
            screenWidthPx = metrics.widthPixels,
            screenHeightPx = metrics.heightPixels,
            serverCards = playerConfig?.cards.orEmpty(),
        )
        vastWebView.listener = this
        // Full-screen video plays with sound unless the config sets mutedByDefault to true, the
        // opposite default of the banner adapter.
        vastWebView.loadPage(
            omid.injectInto(vastWebView.playerHtml(requireNotNull(creative).media.file, playerConfig?.mutedByDefault == true)),
        )
        // A rewarded ad keeps the button hidden until the video ends; otherwise the button appears
        // after the skip delay resolved from the config.
        if (isReward) button.conceal() else revealCloseAfter(resolveCloseButtonDelay(playerConfig?.skipDelay))
        listener.onShow()
        // Impression pixels and onImpression fire when the content is first built, before the page
        // loads; the OMID impression waits for onPageFinished.
        VastTracking.fire(context, ad.impressionUrls)
        listener.onImpression()
        return root
    }

    override fun onPageFinished() {
        // End cards load into the same WebView, so only the player page starts the session and
        // playback.
        if (cardIndex >= 0) return
        omid.onPageFinished(vastWebView)
        omid.fireImpression()
        vastWebView.play()
    }

    override fun onPlayerEvent(event: String) {
        val ad = creative?.ad ?: return
        // After the video has ended, a skip included, late events such as complete are ignored, so
        // no tracking or onComplete fires twice.
        if (videoEnded) return
        when (event) {
            "click" -> if (playerConfig?.clickableVideo == true) onCreativeClick()
            "error" -> {
                // A playback error ends the video without onComplete and moves on to the end
                // cards.
                rendererTelemetry.track("renderer_vast_playback_error")
                VastTracking.fire(context, ad.errorUrls)
                onVideoEnded()
            }
            else -> {
                VastTrackingEvent.fromName(event)?.let { VastTracking.fire(context, ad.trackingEvents[it].orEmpty()) }
                if (event == VastTrackingEvent.COMPLETE.eventName) {
                    listener.onComplete()
                    onVideoEnded()
                }
            }
        }
    }

    override fun onClickThrough(url: String) {
        // Handles links inside an end card; while cardIndex is -1 no card is found and the call is
        // ignored.
        val card = endCards?.cardAt(cardIndex) ?: return
        open(url, card.clickTrackingUrls)
    }

    override fun onBackPressed() {
        // Back does nothing until the close button shows, then acts exactly like pressing it.
        if (closeRevealed) onClosePressed()
    }

    override fun destroy() {
        scope.cancel()
        // Ends the presentation if this ad is still on screen.
        if (slot.currentPayload === this) slot.requestDismiss()
        omid.finish()
        vastWebView.destroy()
        creative?.media?.release()
    }

    /**
     * During the video, a close skips it: skip pixels fire and card 0 or dismissal follows. On a
     * card, it fires that card's skip URLs and moves on. For example, with cards 0 and 1, a close
     * during the video shows card 0, the next shows card 1, and the next finds no card 2 and
     * dismisses. With the video over and no card on screen, it dismisses.
     */
    private fun onClosePressed() {
        val ad = creative?.ad ?: return
        when {
            !videoEnded -> {
                VastTracking.fire(context, ad.trackingEvents[VastTrackingEvent.SKIP].orEmpty())
                videoEnded = true
                vastWebView.pause()
                showCardOrDismiss(0)
            }
            cardIndex >= 0 -> {
                VastTracking.fire(context, endCards?.cardAt(cardIndex)?.skipUrls.orEmpty())
                showCardOrDismiss(cardIndex + 1)
            }
            else -> dismiss()
        }
    }

    /** The video finished or failed: on to the first end card, else the close button. */
    private fun onVideoEnded() {
        videoEnded = true
        if (endCards?.cardAt(0) != null) {
            showCard(0)
        } else {
            // With no end card, the close button appears at once; for a rewarded ad this is the
            // first time.
            revealCloseAfter(null)
        }
    }

    private fun showCardOrDismiss(index: Int) {
        if (endCards?.cardAt(index) != null) showCard(index) else dismiss()
    }

    private fun showCard(index: Int) {
        val card = endCards?.cardAt(index) ?: return
        cardIndex = index
        // The card replaces the player page, and onPageFinished ignores the card's finish.
        vastWebView.loadPage(card.html)
        VastTracking.fire(context, card.creativeViewUrls)
        updateClickOverlay()
        // Every card hides the close button again for the close delay.
        revealCloseAfter(resolveCloseButtonDelay(playerConfig?.closeDelay))
    }

    /** Conceals the close button and reveals it after [delay]; null reveals it at once. */
    private fun revealCloseAfter(delay: Duration?) {
        // Without a button the presentation is over, and closeRevealed keeps its value.
        val button = closeButton ?: return
        closeRevealed = false
        button.conceal()
        if (delay == null) {
            closeRevealed = true
            button.reveal()
            return
        }
        button.revealAfter(delay, scope) { closeRevealed = true }
    }

    private fun updateClickOverlay() {
        val card = endCards?.cardAt(cardIndex)
        // Visible only over a card that doesn't route its own clicks. During the video it is
        // hidden, so taps reach the player page, which reports them as click events.
        clickOverlay?.visibility = if (card != null && !card.routesCreativeClick) View.VISIBLE else View.GONE
    }

    /** A tap on the video, the CTA or an end card: opens the click-through of what is on screen. */
    private fun onCreativeClick() {
        // A card on screen takes the click; otherwise the video's click-through is used.
        val card = endCards?.cardAt(cardIndex)
        if (card != null) {
            card.clickThroughUrl?.let { open(it, card.clickTrackingUrls) }
        } else {
            val ad = creative?.ad ?: return
            ad.clickThroughUrl?.let { open(it, ad.clickTrackingUrls) }
        }
    }

    private fun open(url: String, clickTrackingUrls: List<String>) {
        val clickUrl = RendererClickUrlPolicy.toClickUrl(url) ?: return
        VastTracking.fire(context, clickTrackingUrls)
        externalLinkHandler(clickUrl).onFailure {
            logger.e("Failed to open $clickUrl", it)
            rendererTelemetry.track("renderer_clickthrough_failed", it.message)
        }
        listener.onClick()
    }

    private fun dismiss() {
        // Acts only while this ad is the slot's payload, so a late close can't end another ad.
        if (slot.currentPayload === this) slot.requestDismiss()
    }

    private companion object {
        const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

/*
 * Renders MRAID ad markup in a WebView configured for ads and reports when each load finishes. The
 * constructor sets restrictive settings, installs touch tracking and the client, and, for inline
 * placements with muting enabled, adds the inline video mute JavaScript interface, leaving the
 * view hidden. loadHtml runs on the main thread: it swaps in fresh document-start scripts, wraps
 * the markup, lets the OMID controller inject into it, loads it, and then suspends on the client's
 * state flows until the page loads or fails. registerBridge forwards main-frame web messages to an
 * MraidBridge. destroy tears down once, in a fixed order, and sets the isDestroyed flag that
 * runJavaScript and the client check.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.webkit.WebViewCompat
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.ScriptHandler
import io.cloudx.sdk.internal.renderer.addDocumentStartJavaScript
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * MRAID WebView. Loads HTML markup and dispatches bridge messages to [MraidBridge].
 *
 * Requires document-start script support; [loadHtml] fails when it is unavailable.
 */
class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
    private val mraidJavaScriptBuilder: MraidJavaScriptBuilder = MraidJavaScriptBuilder(context),
    rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo,
    private val inlineVideoMuteEnabled: Boolean = true,
) : BaseWebView(context) {

    companion object {
        const val TAG = "MraidWebView"

        // Origins allowed for the MRAID bridge message listener and document-start scripts.
        internal val MRAID_ALLOWED_ORIGINS = setOf("https://appassets.androidplatform.net")

        /**
         * True only when the placement is INLINE and the flag is on; for example, INTERSTITIAL
         * with the flag on gives false. Both init and installDocumentStartScripts call this, so
         * the mute interface and the mute script are installed together or not at all.
         */
        internal fun shouldInstallInlineVideoMute(
            placementType: MraidPlacementType,
            inlineVideoMuteEnabled: Boolean,
        ): Boolean = placementType == MraidPlacementType.INLINE && inlineVideoMuteEnabled
    }

    /**
     * Set once in destroy and never reset. The client receives a function reference to it, so it
     * always reads the current value.
     */
    private var isDestroyed = false

    private val logger = CXLogger.forComponent("MraidWebView")
    /**
     * Holds the scripts installed by the latest loadHtml, so they can be removed before a reload
     * or on destroy.
     */
    private val documentStartScripts = DocumentStartScriptRegistry()
    private val omid = MraidOmidController(
        omidCreativeInfo = omidCreativeInfo,
        omidManager = OmidManager.instance(context),
        sessionFactory = OmidSessionFactory,
        telemetry = rendererTelemetry,
    )
    // OMID flush delay; longer for interstitials.
    override val omidFlushDelayMs: Long =
        if (placementType == MraidPlacementType.INTERSTITIAL) FULLSCREEN_OMID_FLUSH_DELAY_MS else DEFAULT_OMID_FLUSH_DELAY_MS

    /**
     * The client shares this view's touch tracker and telemetry and reads the live destroyed flag
     * through ::isDestroyed.
     */
    private val webViewClientImpl = MraidWebViewClient(
        logger = logger,
        externalLinkHandler = externalLinkHandler,
        touchTracker = touchTracker,
        ::isDestroyed,
        telemetry = rendererTelemetry,
    )
    /**
     * These are the client's own flows; loadHtml waits on isPageLoaded and hasUnrecoverableError
     * and reads lastLoadError for the failure cause.
     */
    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError
    val clickthroughEvent: SharedFlow<Unit> = webViewClientImpl.clickthroughEvent
    /**
     * Non-null only while an inline mute bridge is registered; destroy detaches it and sets it
     * back to null.
     */
    private var inlineVideoMuteBridge: InlineVideoMuteBridge? = null

    init {
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false

        with(settings) {
            setSupportZoom(false)

            // JS is required for MRAID.
            javaScriptEnabled = true

            javaScriptCanOpenWindowsAutomatically = false

            // Ads may use localStorage/sessionStorage.
            domStorageEnabled = true

            allowFileAccess = false
            allowContentAccess = false

            // Lets creatives start media playback without a user tap.
            mediaPlaybackRequiresUserGesture = false
        }

        // Transparent background so underlying content (e.g. other banners) is visible.
        setBackgroundColor(Color.TRANSPARENT)

        // Installed before any content loads, so every touch on the view reaches the tracker that
        // wasTouched reads.
        installRendererTouchTracking(touchTracker)

        webViewClient = webViewClientImpl

        // Register the inline video mute bridge; inline placements only.
        if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
            val bridge = InlineVideoMuteBridge(rendererTelemetry)
            // This interface name must match the one passed to removeJavascriptInterface in
            // destroy.
            addJavascriptInterface(bridge, "clxInlineVideoMute")
            inlineVideoMuteBridge = bridge
        }

        // WebView starts hidden — callers must setVisibility(VISIBLE) before rendering.
        visibility = View.GONE
    }

    /**
     * True if any touch hit this WebView.
     */
    fun wasTouched(): Boolean = touchTracker.wasTouched()

    /**
     * Milliseconds since the last touch, or null if none.
     */
    fun millisSinceLastTouch(): Long? = touchTracker.millisSinceLastTouch()

    /**
     * Routes main-frame web messages to [bridge]; subframe messages are ignored.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: MraidBridge) {
        // The listener is exposed only to pages from MRAID_ALLOWED_ORIGINS. Messages whose data is
        // null are dropped without reaching the bridge.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXMRAIDBridge",
            MRAID_ALLOWED_ORIGINS,
        ) { _, message, _, isMainFrame, _ ->
            if (!isMainFrame) {
                logger.w("Ignoring MRAID bridge message from subframe")
                return@addWebMessageListener
            }
            message.data?.let { bridge.postMessage(it) }
        }
    }

    /**
     * Renders [html] and waits for terminal page load completion or failure.
     */
    suspend fun loadHtml(html: String, advertisingId: String, lat: Boolean): CXResult<Unit> = coroutineScope {
        // WebView calls and script registration run on the main thread, whatever dispatcher the
        // caller uses.
        withContext(Dispatchers.Main) {
            // Scripts from a previous load are removed first, so a failed install leaves no stale
            // runtime behind.
            documentStartScripts.remove()
            val scriptRegistration = installDocumentStartScripts(advertisingId, lat)
            if (scriptRegistration == null) {
                // Returns the failure without loading anything when document-start injection is
                // unavailable.
                return@withContext RendererError.DocumentStartScriptUnsupported("MraidWebView")
                    .toCloudXError()
                    .toFailure()
            }
            documentStartScripts.replace(scriptRegistration)

            try {
                val wrappedHtml = wrapMarkupAsHtmlDocument(html)
                // Called before the load call, so the client is marked before any callback for
                // this load can arrive.
                webViewClientImpl.markPageLoadStarted()
                loadDataWithDefaultBaseUrl(omid.injectInto(wrappedHtml))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.e("Failed to load HTML: $e")
                return@withContext RendererError.LoadCallFailed("MraidWebView", e)
                    .toCloudXError()
                    .toFailure()
            }

            // combine pairs the two flags, and first suspends until either one is true; the
            // trailing .first keeps only the loaded flag. For example, loaded=false with
            // failed=true gives isLoaded=false, while both true gives true.
            val isLoaded = combine(
                webViewClientImpl.isPageLoaded,
                webViewClientImpl.hasUnrecoverableError,
            ) { loaded, failed -> loaded to failed }.first { (loaded, failed) -> loaded || failed }.first

            if (!isLoaded) {
                // Prefers the error the client recorded and falls back to a generic unrecoverable
                // error when none was set.
                return@withContext (webViewClientImpl.lastLoadError.value
                    ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError())
                    .toFailure()
            }

            // OMID is told the page finished only after a successful load.
            omid.onPageFinished(this@MraidWebView)
            return@withContext Unit.toSuccess()
        }
    }

    /**
     * Fires the OMID impression event. Call when ad becomes visible.
     */
    fun fireOmidImpression() {
        omid.fireImpression()
    }

    /** Registers [view] as an OMID friendly obstruction. */
    fun addOmidFriendlyObstruction(
        view: View,
        purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD,
        reason: String = "SDK close button HTML",
    ) {
        omid.addFriendlyObstruction(view, purpose, reason)
    }

    fun runJavaScript(js: String) {
        // After destroy, script calls are dropped silently instead of reaching a destroyed
        // WebView.
        if (isDestroyed) {
            return
        }
        evaluateJavascript(js, null)
    }

    override fun destroy() {
        // Makes destroy idempotent; repeated calls do nothing.
        if (isDestroyed) return
        isDestroyed = true

        /*
         * Cleanup ordering: bridge → scripts → OMID finish → destroy.
         *
         * OMID finish and super.destroy() always run, even if an earlier step fails.
         */
        try {
            try {
                inlineVideoMuteBridge?.let {
                    // Failures here must not skip the remaining teardown.
                    runCatching { removeJavascriptInterface("clxInlineVideoMute") }
                    // Detach even if removeJavascriptInterface failed.
                    it.detach()
                }
                inlineVideoMuteBridge = null
                documentStartScripts.remove()
            } catch (e: Exception) {
                logger.e("Failed to remove document-start scripts", e)
            } finally {
                omid.finish()
            }
        } finally {
            super.destroy()
        }
    }

    /**
     * Returns null on any failure, after removing each handler already added. For example, if the
     * mute script throws after the MRAID script was added, the MRAID handler is removed too.
     * Removal errors are ignored so that every handler is attempted.
     */
    private fun installDocumentStartScripts(
        advertisingId: String,
        lat: Boolean,
    ): DocumentStartScriptRegistration? {
        logger.d("Installing MRAID runtime with document-start script injection")
        val installed = mutableListOf<ScriptHandler>()
        return try {
            val script = mraidJavaScriptBuilder.build(placementType, true, advertisingId, lat)
            installed += addDocumentStartJavaScript(
                this,
                script,
                MRAID_ALLOWED_ORIGINS,
            )
            // Uses the same check as init, so the mute script runs only where the
            // clxInlineVideoMute interface exists.
            if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
                installed += addDocumentStartJavaScript(
                    this,
                    InlineVideoMuteJavaScript.SCRIPT,
                    InlineVideoMuteJavaScript.ALLOWED_ORIGINS,
                )
            }
            // The wrapper takes every handler installed in this call, so one remove() undoes them
            // all.
            DocumentStartScriptRegistration(installed)
        } catch (e: Exception) {
            installed.forEach { runCatching { it.remove() } }
            logger.e("Failed to install MRAID document-start script", e)
            null
        }
    }
}

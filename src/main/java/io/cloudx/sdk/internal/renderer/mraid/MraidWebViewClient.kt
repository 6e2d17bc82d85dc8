/*
 * Watches one WebView's page load and navigations and exposes the outcome as flows for the ad's
 * owner. The loaded, error and last-error flows describe the current load. markPageLoadStarted
 * resets them before each load, while a main-frame error or a dead render process sets the error
 * pair. Main-frame navigations never load in place: each one either becomes a click-through, which
 * emits clickthroughEvent, or is dropped. isDestroyed makes late page, error and navigation
 * callbacks do nothing.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Client of [MraidWebView]: tracks the page load and opens main-frame navigations outside the
 * app as click-throughs, but only right after the user touched the ad, so a creative can't
 * redirect by itself.
 */
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val isDestroyed: () -> Boolean,
    private val telemetry: RendererTelemetry,
) : WebViewClient() {

    /**
     * Stays true until markPageLoadStarted; a later error doesn't clear it, so readers check the
     * error flow too.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Each new failure overwrites the previous one.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * The one extra buffer slot lets tryEmit succeed without suspending while a collector keeps
     * up; with no subscriber the event is dropped.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()

    /** Forgets the previous page's outcome before a new load. */
    fun markPageLoadStarted() {
        _isPageLoaded.value = false
        _hasUnrecoverableError.value = false
        _lastLoadError.value = null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Ignored after teardown, so a late callback can't mark a destroyed ad as loaded.
        if (!isDestroyed()) _isPageLoaded.value = true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresources (an image, a tracker) may fail without breaking the ad.
        if (request?.isForMainFrame != true || isDestroyed()) return
        // A missing description yields the text null in the log and in the error message.
        val description = error?.description?.toString()
        logger.e("MRAID page failed to load: $description")
        telemetry.track("renderer_webview_load_error", description)
        _lastLoadError.value = CloudXErrorCode.ADAPTER_DISPLAY_FAILED
            .toCloudXError("MRAID page failed to load: $description")
        _hasUnrecoverableError.value = true
    }

    /**
     * Unlike the other callbacks, this one also acts after teardown.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        logger.e("WebView render process gone")
        telemetry.track("renderer_render_process_gone", detail?.didCrash()?.toString())
        _lastLoadError.value = RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        // Handled: the app survives; the ad's owner destroys the dead WebView.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is left to the WebView.
        val url = request?.url?.toString() ?: return false
        // Frames inside the ad navigate within it.
        if (!request.isForMainFrame) return false
        // true is returned whether the link opened or was blocked, so the WebView never leaves the
        // creative's page.
        openClickthrough(url)
        return true
    }

    private fun openClickthrough(url: String) {
        if (isDestroyed()) return
        // A navigation without a recent touch counts as an automatic redirect and is dropped.
        if (!touchTracker.hasRecentTouch()) {
            logger.w("Blocked a navigation without a user gesture: $url")
            telemetry.track("renderer_blocked_auto_redirect")
            return
        }
        // The policy returns null for a URL it refuses.
        val clickUrl = RendererClickUrlPolicy.toClickUrl(url) ?: run {
            logger.w("Blocked a click-through to $url")
            return
        }
        // A failure to open is only logged; the click-through event is emitted anyway.
        externalLinkHandler(clickUrl).onFailure {
            logger.e("Failed to open $clickUrl", it)
            telemetry.track("renderer_clickthrough_failed", it.message)
        }
        _clickthroughEvent.tryEmit(Unit)
    }
}

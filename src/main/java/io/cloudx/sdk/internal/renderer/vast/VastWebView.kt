/*
 * Hosts the video player page and its end cards in a WebView and turns page events into Listener
 * calls on the main thread. The host loads playerHtml through loadPage, then drives the page with
 * play and pause, which call the page's cxPlayer object. The page calls back through
 * PlayerInterface, and link taps arrive via shouldOverrideUrlLoading. The asset loader answers
 * media requests under the cache path from the app's cache folder. Once destroy has run, the
 * destroyed flag turns every entry point and every pending callback into a no-op.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.DEFAULT_BASE_URL
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import java.io.File

/**
 * The VAST player: a page with one video element, served the cached media file under
 * `DEFAULT_BASE_URL/cloudx_vast/`, that reports its progress to [listener]; it also shows the
 * end cards. Links the user taps in a page go to [Listener.onClickThrough].
 */
@SuppressLint("SetJavaScriptEnabled")
internal class VastWebView(
    context: Context,
    private val rendererTelemetry: RendererTelemetry,
    private val wallTime: TimeProviderService,
) : BaseWebView(context) {

    /**
     * Every method has an empty default, so a host implements only what it needs.
     */
    interface Listener {
        fun onPageFinished() {}

        /** `ready`, `start`, the quartiles, `complete`, `click` or `error`. */
        fun onPlayerEvent(event: String) {}

        fun onClickThrough(url: String) {}
    }

    var listener: Listener? = null

    private val touchTracker = RendererTouchTracker()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps requests whose path starts with the cache folder name onto files in context.cacheDir,
     * so the page can play a cached file while file access stays disabled.
     */
    private val assetLoader = WebViewAssetLoader.Builder()
        .addPathHandler(
            "/${VastMediaCache.CACHE_DIR_NAME}/",
            WebViewAssetLoader.InternalStoragePathHandler(
                context,
                File(context.cacheDir, VastMediaCache.CACHE_DIR_NAME),
            ),
        )
        .build()
    /**
     * Set by loadPage and read when the page reports ready, which gives the load-to-ready time.
     */
    private var playerLoadStartedAtMs = 0L
    private var destroyed = false

    init {
        with(settings) {
            javaScriptEnabled = true
            // Lets a play() started from evaluateJavascript begin playback without a user tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
        }
        setBackgroundColor(Color.BLACK)
        installRendererTouchTracking(touchTracker)
        // This name must stay equal to the one the page script calls, CloudXVastPlayer.
        addJavascriptInterface(PlayerInterface(), JS_INTERFACE)
        webViewClient = object : WebViewClient() {
            // A request the asset loader doesn't handle returns null and goes to the network as
            // usual.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                request?.url?.let(assetLoader::shouldInterceptRequest)

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!destroyed) listener?.onPageFinished()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                // Subframe navigations load as normal; returning true below cancels every
                // main-frame one.
                if (!request.isForMainFrame) return false
                // Only a link the user just tapped; anything else is a redirect and is dropped.
                if (touchTracker.hasRecentTouch() && !destroyed) listener?.onClickThrough(url)
                return true
            }

            // Returning true tells the system the loss was handled, so the app keeps running. This
            // WebView can't be used afterwards, and the listener hears the loss as an error.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                rendererTelemetry.track("renderer_render_process_gone", detail?.didCrash()?.toString())
                if (!destroyed) listener?.onPlayerEvent("error")
                return true
            }
        }
    }

    /** The player page for [media], a file of the media cache. */
    fun playerHtml(media: File, muted: Boolean): String =
        PLAYER_PAGE
            .replace("%SRC%", "$DEFAULT_BASE_URL/${VastMediaCache.CACHE_DIR_NAME}/${media.name}")
            .replace("%MUTED%", if (muted) "muted" else "")

    /** Loads a page, e.g. [playerHtml] or an end card. */
    fun loadPage(html: String) {
        if (destroyed) return
        // Restarted on each load, so the reported ready time is measured from the latest page.
        playerLoadStartedAtMs = wallTime.uptimeMillis()
        loadDataWithDefaultBaseUrl(html)
    }

    fun play() {
        if (!destroyed) evaluateJavascript("window.cxPlayer && cxPlayer.play();", null)
    }

    fun pause() {
        if (!destroyed) evaluateJavascript("window.cxPlayer && cxPlayer.pause();", null)
    }

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        listener = null
        // runCatching keeps destroy going if removing the interface throws, so super.destroy still
        // runs.
        runCatching { removeJavascriptInterface(JS_INTERFACE) }
        super.destroy()
    }

    /** Called by the player page on the JavaBridge thread; events are handed to the main thread. */
    private inner class PlayerInterface {
        @JavascriptInterface
        fun onEvent(event: String) {
            // JavascriptInterface methods run off the main thread. Posting moves the destroyed
            // check and the listener call onto the main thread, and a post that lands after
            // destroy is dropped.
            mainHandler.post {
                if (destroyed) return@post
                if (event == "ready") {
                    rendererTelemetry.track("renderer_vast_player_ready_ms", wallTime.uptimeMillis() - playerLoadStartedAtMs)
                }
                listener?.onPlayerEvent(event)
            }
        }
    }

    private companion object {
        const val JS_INTERFACE = "CloudXVastPlayer"

        // Each progress event is reported once; taps and errors every time.
        const val PLAYER_PAGE = """<!doctype html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden;}video{width:100%;height:100%;object-fit:contain;}</style>
</head>
<body>
<video id="player" src="%SRC%" playsinline webkit-playsinline preload="auto" %MUTED%></video>
<script>
(function () {
  var video = document.getElementById('player');
  var sent = {};
  function send(event) {
    if (sent[event]) return;
    if (event !== 'click' && event !== 'error') sent[event] = true;
    try { CloudXVastPlayer.onEvent(event); } catch (e) {}
  }
  video.addEventListener('canplay', function () { send('ready'); });
  video.addEventListener('playing', function () { send('start'); });
  video.addEventListener('timeupdate', function () {
    if (!video.duration) return;
    var progress = video.currentTime / video.duration;
    if (progress >= 0.25) send('firstQuartile');
    if (progress >= 0.5) send('midpoint');
    if (progress >= 0.75) send('thirdQuartile');
  });
  video.addEventListener('ended', function () { send('complete'); });
  video.addEventListener('error', function () { send('error'); });
  video.addEventListener('click', function () { send('click'); });
  window.cxPlayer = {
    play: function () {
      var playing = video.play();
      if (playing && playing.catch) playing.catch(function () { send('error'); });
    },
    pause: function () { video.pause(); }
  };
})();
</script>
</body>
</html>"""
    }
}

/*
 * Keeps the videos of an inline ad muted. The script mutes any video that plays or changes volume,
 * then calls the clxInlineVideoMute bridge, which records a telemetry event until detach is
 * called.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.webkit.JavascriptInterface
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * JavaScript interface `clxInlineVideoMute` of inline MRAID ads: [InlineVideoMuteJavaScript]
 * reports each video it muted. Calls after [detach] are ignored.
 */
internal class InlineVideoMuteBridge(private val rendererTelemetry: RendererTelemetry) {

    @Volatile
    private var detached = false

    @JavascriptInterface
    fun onVideoMuted() {
        if (!detached) rendererTelemetry.track("renderer_inline_video_muted")
    }

    fun detach() {
        detached = true
    }
}

/** Document-start script that keeps videos of an inline ad muted, in every frame. */
internal object InlineVideoMuteJavaScript {

    /**
     * "*" installs the script for every origin, cross-origin frames included.
     */
    val ALLOWED_ORIGINS: Set<String> = setOf("*")

    // Media events don't bubble, so they are caught on the way down at the document.
    const val SCRIPT = """(function () {
  function mute(event) {
    var video = event.target;
    if (!video || video.tagName !== 'VIDEO' || video.muted) return;
    video.muted = true;
    try { window.clxInlineVideoMute.onVideoMuted(); } catch (e) {}
  }
  document.addEventListener('play', mute, true);
  document.addEventListener('volumechange', mute, true);
})();"""
}

/*
 * Picks one VAST media file for playback and maps a connection type to a target bitrate that
 * callers can pass into select. select drops entries whose URL okhttp cannot parse as HTTP(S),
 * then takes the minimum under a four-key comparator built from the private rank and delta
 * helpers, with URL as the final tie-break.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.abs

internal object VastMediaFileSelector {

    const val DEFAULT_TARGET_BITRATE_KBPS = 1200

    /**
     * Keeps media files with a valid HTTP(S) URL and picks the best one by MIME type (MP4, then
     * WebM), closeness to the screen resolution, closeness to the target bitrate, then URL.
     */
    fun select(
        mediaFiles: List<VastMediaFile>,
        screenWidthPx: Int,
        screenHeightPx: Int,
        targetBitrateKbps: Int = DEFAULT_TARGET_BITRATE_KBPS,
    ): VastMediaFile? {
        // Returns null when the list is empty or no URL parses; keys are compared in order, so an
        // MP4 at any resolution beats every WebM.
        return mediaFiles
            .filter { media -> media.url.toHttpUrlOrNull() != null }
            .minWithOrNull(
                compareBy<VastMediaFile>(
                    { mimeRank(it.mimeType) },
                    { resolutionDelta(it, screenWidthPx, screenHeightPx) },
                    { bitrateDelta(it, targetBitrateKbps) },
                    { it.url },
                )
            )
    }

    /**
     * Target bitrate hint for the current connection type.
     */
    fun bitrateForConnection(type: ConnectionType?): Int {
        return when (type) {
            null, ConnectionType.Unknown -> DEFAULT_TARGET_BITRATE_KBPS
            ConnectionType.WIFI, ConnectionType.Ethernet -> 2500
            ConnectionType.Mobile5g, ConnectionType.Mobile4g -> 1500
            ConnectionType.Mobile3g, ConnectionType.Mobile2g, ConnectionType.MobileUnknown -> 700
        }
    }

    private fun mimeRank(mimeType: String?): Int = when (mimeType) {
        "video/mp4" -> 0
        "video/webm" -> 1
        else -> 2
    }

    private fun resolutionDelta(
        mediaFile: VastMediaFile,
        screenWidthPx: Int,
        screenHeightPx: Int,
    ): Long {
        // Missing or non-positive dimensions get the largest delta, so such files lose to any
        // sized file of equal MIME rank. Example: 1280x720 on a 1920x1080 screen gives 2073600 -
        // 921600 = 1152000.
        if (mediaFile.widthPx <= 0 || mediaFile.heightPx <= 0) {
            return Long.MAX_VALUE
        }
        val actualPixels = mediaFile.widthPx.toLong() * mediaFile.heightPx.toLong()
        val targetPixels = screenWidthPx.toLong() * screenHeightPx.toLong()
        return abs(actualPixels - targetPixels)
    }

    private fun bitrateDelta(
        mediaFile: VastMediaFile,
        targetBitrateKbps: Int,
    ): Int {
        // A null bitrate sorts last among files tied on MIME rank and resolution delta.
        val bitrate = mediaFile.bitrateKbps ?: return Int.MAX_VALUE
        return abs(bitrate - targetBitrateKbps)
    }
}

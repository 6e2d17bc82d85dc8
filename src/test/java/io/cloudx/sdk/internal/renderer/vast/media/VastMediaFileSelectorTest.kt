/*
 * Tests VastMediaFileSelector. select picks one rendition for a 1920x1080 screen and a 1500 kbps
 * target, and bitrateForConnection maps a connection type to such a target. The select helper
 * returns the winner's URL, or null when no candidate has a usable http(s) URL.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Which rendition of a VAST video is downloaded for this screen and connection. */
class VastMediaFileSelectorTest {

    private fun media(url: String, mime: String? = "video/mp4", w: Int = 0, h: Int = 0, kbps: Int? = null) =
        VastMediaFile(url, mime, w, h, kbps)

    private fun select(vararg files: VastMediaFile) =
        VastMediaFileSelector.select(files.toList(), screenWidthPx = 1920, screenHeightPx = 1080, targetBitrateKbps = 1500)?.url

    @Test
    fun ranksByMimeThenResolutionThenBitrateThenUrl() {
        // MIME outranks resolution: a 320x180 mp4 beats a full-screen webm.
        assertEquals(
            "https://cdn.test/small.mp4",
            select(media("https://cdn.test/hd.webm", "video/webm", 1920, 1080), media("https://cdn.test/small.mp4", w = 320, h = 180)),
        )
        // Among mp4s, the 1280x720 file wins over both the 640x360 one and the one with no
        // dimensions.
        assertEquals(
            "https://cdn.test/720.mp4",
            select(media("https://cdn.test/360.mp4", w = 640, h = 360), media("https://cdn.test/720.mp4", w = 1280, h = 720), media("https://cdn.test/nodims.mp4")),
        )
        // All three are 1280x720, so bitrate decides. The 1200 kbps file wins over both the 3000
        // kbps one and the one with no bitrate.
        assertEquals(
            "https://cdn.test/b.mp4",
            select(media("https://cdn.test/a.mp4", w = 1280, h = 720, kbps = 3000), media("https://cdn.test/b.mp4", w = 1280, h = 720, kbps = 1200), media("https://cdn.test/c.mp4", w = 1280, h = 720)),
        )
        // When nothing else tells the files apart, the URL that sorts first wins.
        assertEquals("https://cdn.test/a.mp4", select(media("https://cdn.test/b.mp4"), media("https://cdn.test/a.mp4")))
        assertNull(select(media("ftp://cdn.test/a.mp4"), media("not a url")))
    }

    @Test
    fun targetBitrateFollowsTheConnection() {
        assertEquals(2500, VastMediaFileSelector.bitrateForConnection(ConnectionType.WIFI))
        assertEquals(1500, VastMediaFileSelector.bitrateForConnection(ConnectionType.Mobile4g))
        assertEquals(700, VastMediaFileSelector.bitrateForConnection(ConnectionType.Mobile3g))
        // An unknown connection (null) uses the default target.
        assertEquals(VastMediaFileSelector.DEFAULT_TARGET_BITRATE_KBPS, VastMediaFileSelector.bitrateForConnection(null))
    }
}

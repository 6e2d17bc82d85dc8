/*
 * Checks MraidBridge.postMessage, which parses a JSON string, reads its command field and calls
 * the matching Listener method. The recording listener appends one line per call to calls, so each
 * test compares the whole dispatch order against a single list. Messages that are not JSON, lack a
 * required field or name a command with no listener method produce no call and do not throw.
 */
package io.cloudx.sdk.internal.renderer.mraid

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MraidBridgeTest {

    private val calls = mutableListOf<String>()
    private val bridge = MraidBridge(object : MraidBridge.Listener {
        override fun onOpen(url: String) { calls += "open $url" }
        override fun onClose() { calls += "close" }
        override fun onUnload() { calls += "unload" }
        override fun onExpand() { calls += "expand" }
        override fun onResize() { calls += "resize" }
        override fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            calls += "orientation $allowOrientationChange $forceOrientation"
        }
    })

    @Test
    fun dispatchesEachCommandToTheHost() {
        // playVideo is routed to onOpen with its url. A setOrientationProperties message without
        // fields falls back to allowOrientationChange true and forceOrientation none.
        listOf(
            """{"command":"open","url":"https://adv.test/"}""",
            """{"command":"playVideo","url":"https://cdn.test/v.mp4"}""",
            """{"command":"close"}""",
            """{"command":"unload"}""",
            """{"command":"expand"}""",
            """{"command":"resize"}""",
            """{"command":"setOrientationProperties","allowOrientationChange":false,"forceOrientation":"landscape"}""",
            """{"command":"setOrientationProperties"}""",
        ).forEach(bridge::postMessage)

        assertEquals(
            listOf(
                "open https://adv.test/",
                "open https://cdn.test/v.mp4",
                "close",
                "unload",
                "expand",
                "resize",
                "orientation false landscape",
                "orientation true none",
            ),
            calls,
        )
    }

    @Test
    fun dropsWhatItCannotDispatch() {
        // This covers an open with no url, commands the listener has no method for, and an object
        // without a command. None of them reaches the listener, and postMessage does not throw for
        // any of them.
        listOf(
            "not json",
            """{"command":"open"}""",
            """{"command":"useCustomClose","useCustomClose":true}""",
            """{"command":"storePicture"}""",
            """{}""",
        ).forEach(bridge::postMessage)

        assertEquals(emptyList<String>(), calls)
    }
}

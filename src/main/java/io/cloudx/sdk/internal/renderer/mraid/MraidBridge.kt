/*
 * Parses each JSON string posted by the MRAID runtime and calls the matching Listener method. The
 * command field picks the method, and the other fields become its arguments. Every Listener method
 * does nothing by default, so a host overrides only the commands it handles.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.CXLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Dispatches the creative's MRAID commands, posted by the runtime of [MraidJavaScriptBuilder] as
 * JSON `{"command": ..., ...}`, to its [listener]. Malformed and unknown messages are logged and
 * dropped.
 */
class MraidBridge internal constructor(private val listener: Listener) {

    /** What the host does for each command; commands it doesn't override are ignored. */
    internal interface Listener {
        /** `open` and `playVideo`: the creative asks to open [url]. */
        fun onOpen(url: String) {}
        fun onClose() {}
        fun onUnload() {}
        fun onExpand() {}
        fun onResize() {}
        fun onSetOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {}
    }

    private val logger = CXLogger.forComponent("MraidBridge")

    fun postMessage(data: String) {
        // A string that isn't a JSON object is logged and returned from, so no exception reaches
        // the WebView.
        val message = try {
            JSONObject(data)
        } catch (e: JSONException) {
            logger.w("Dropping malformed MRAID message: $data")
            return
        }
        // A missing command field falls into the unknown branch and is only logged.
        when (val command = message.optString("command")) {
            "open", "playVideo" -> {
                val url = message.optString("url")
                // A blank or missing url is never passed on, so onOpen always receives a non-blank
                // url.
                if (url.isBlank()) logger.w("MRAID $command without a url") else listener.onOpen(url)
            }
            "close" -> listener.onClose()
            "unload" -> listener.onUnload()
            "expand" -> listener.onExpand()
            "resize" -> listener.onResize()
            "setOrientationProperties" -> listener.onSetOrientationProperties(
                allowOrientationChange = message.optBoolean("allowOrientationChange", true),
                forceOrientation = message.optString("forceOrientation", "none"),
            )
            // The SDK's own close button is always shown, so a custom close changes nothing.
            "useCustomClose" -> logger.d("Ignoring MRAID useCustomClose")
            else -> logger.w("Unknown MRAID command: $command")
        }
    }
}

/*
 * Value type that writes itself as JSON, with its property names as keys.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONObject

/** Names the SDK build and the app it runs in, on every request to the ad server. */
data class SDKBlock(
    val sdkVersion: String,
    val pluginVersion: String?,
    val bundle: String,
) {
    /** A null plugin version is left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("sdkVersion", sdkVersion)
        // Only null drops the key; any other value is written as given.
        pluginVersion?.let { put("pluginVersion", it) }
        put("bundle", bundle)
    }
}

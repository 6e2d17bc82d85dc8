/*
 * Builds the headers and JSON body for a session init. A blank nuid means none has been issued
 * yet, so both outputs leave it out.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import org.json.JSONObject

/**
 * Builds Nefta's session init request for this app and the config's [country].
 */
internal class CXNeftaRequestProvider(
    private val context: Context,
    private val country: String?,
) {
    /** The user id travels as a header too, once Nefta has given one. */
    fun buildHeaders(nuid: String): Map<String, String> =
        if (nuid.isBlank()) emptyMap() else mapOf("X-Nefta-Nuid" to nuid)

    fun buildInitRequest(nuid: String, sessionId: Int): JSONObject = JSONObject().apply {
        if (nuid.isNotBlank()) put("nuid", nuid)
        put("session_id", sessionId)
        put("bundle", context.packageName)
        put("platform", "android")
        // The country key is sent only when the config has one.
        country?.let { put("country", it) }
    }
}

/*
 * Filters URLs coming from a creative. Image URLs must parse with OkHttp as http or https. Click
 * URLs pass unless they are blank or use a blocked scheme.
 */
package io.cloudx.sdk.internal.renderer

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Which creative URLs the renderer loads as images or opens on a click. */
internal object RendererClickUrlPolicy {

    /** Schemes a click must never open: they would run script or read local content. */
    private val BLOCKED_CLICK_SCHEMES = setOf("javascript", "data", "file", "content", "about")

    /** The trimmed URL if it is a valid http(s) URL, else null. */
    fun toImageUrl(url: String): String? = url.trim().takeIf { it.toHttpUrlOrNull() != null }

    /** The trimmed URL unless it is blank or uses a blocked scheme. */
    fun toClickUrl(url: String): String? {
        val trimmed = url.trim()
        // The scheme is whatever precedes the first colon, lowercased; with no colon it is empty
        // and passes, while "JAVASCRIPT:x" becomes "javascript" and is blocked.
        val scheme = trimmed.substringBefore(':', "").lowercase(Locale.ROOT)
        return trimmed.takeIf { it.isNotEmpty() && scheme !in BLOCKED_CLICK_SCHEMES }
    }
}

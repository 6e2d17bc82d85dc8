@file:JvmName("BaseWebViewKt")

package io.cloudx.sdk.internal.renderer

import android.webkit.WebView

/**
 * Base URL used when loading creative HTML into a WebView.
 */
internal const val DEFAULT_BASE_URL = "https://appassets.androidplatform.net"

/**
 * Loads HTML data directly via loadDataWithBaseURL with the default base URL, with the WebView's
 * document-start scripts written in.
 */
internal fun WebView.loadDataWithDefaultBaseUrl(data: String) {
    // No history URL is passed, and the creative is read as UTF-8 HTML under the default base URL.
    loadDataWithBaseURL(DEFAULT_BASE_URL, withDocumentStartScripts(data), "text/html", "utf-8", null)
}

/**
 * Sixteen characters cover "<!doctype" and "<html" plus any attributes or casing that follow, so
 * only a short prefix is lowercased rather than the whole creative.
 */
private const val HTML_DOCUMENT_PREFIX_MAX_LENGTH = 16

/**
 * Wraps bare creative markup (anything that isn't already a full HTML document) in a doctype/html
 * shell that zeroes the WebView margins/padding and hides overflow. No-op for full documents.
 */
internal fun wrapMarkupAsHtmlDocument(markup: String): String {
    // Leading whitespace is dropped before sniffing, so "  <HTML>" still counts as a full
    // document; an empty markup string falls through and is wrapped.
    val head = markup.trimStart().take(HTML_DOCUMENT_PREFIX_MAX_LENGTH).lowercase()
    val isFullDocument = head.startsWith("<!doctype") || head.startsWith("<html")
    // Full documents are returned untouched, including their original leading whitespace.
    if (isFullDocument) return markup
    return """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width">
            <style>html,body{margin:0;padding:0;width:100%;height:100%;background:transparent;overflow:hidden !important;}</style>
        </head>
        <body>$markup</body>
        </html>
    """.trimIndent()
}

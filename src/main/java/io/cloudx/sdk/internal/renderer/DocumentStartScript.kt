/*
 * Emulates document-start scripts by keeping a list of script handlers for each WebView and
 * splicing them as inline script tags into HTML before it loads. addDocumentStartJavaScript
 * registers a script and withDocumentStartScripts applies it; remove affects later loads only.
 */
package io.cloudx.sdk.internal.renderer

import android.webkit.WebView
import java.util.Collections
import java.util.WeakHashMap

/**
 * Document-start scripts that work on any WebView: an added script is written into the head of
 * every document loaded through [loadDataWithDefaultBaseUrl], ahead of the creative's own
 * scripts, until its [ScriptHandler] is removed.
 */
internal class ScriptHandler(
    internal val script: String,
    private val onRemove: (ScriptHandler) -> Unit,
) {
    fun remove() = onRemove(this)
}

/**
 * Weak keys let a discarded WebView take its scripts with it; the synchronized wrapper covers the
 * map's own calls.
 */
private val documentStartScripts: MutableMap<WebView, MutableList<ScriptHandler>> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * \b stops tags such as <header> from matching <head.
 */
private val HEAD_OPEN_TAG = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE)
private val HTML_OPEN_TAG = Regex("<html\\b[^>]*>", RegexOption.IGNORE_CASE)

/**
 * Adds [script] to [webView]'s documents. Documents load under [DEFAULT_BASE_URL], so the script
 * applies only if [allowedOrigins] holds that origin or `*`.
 */
internal fun addDocumentStartJavaScript(
    webView: WebView,
    script: String,
    allowedOrigins: Set<String>,
): ScriptHandler {
    val applies = "*" in allowedOrigins || DEFAULT_BASE_URL in allowedOrigins
    val scripts = if (applies) documentStartScripts.getOrPut(webView) { mutableListOf() } else null
    // When the script does not apply, the handler holds no list: the script is never injected and
    // remove does nothing.
    return ScriptHandler(script) { scripts?.remove(it) }.also { scripts?.add(it) }
}

/** [html] with this WebView's document-start scripts right after its `<head>` (or `<html>`) tag. */
internal fun WebView.withDocumentStartScripts(html: String): String {
    val scripts = documentStartScripts[this]?.toList().orEmpty()
    if (scripts.isEmpty()) return html
    val tags = scripts.joinToString("") { "<script>${it.script}</script>" }
    // With neither tag present, the scripts go before everything. For <html><head lang=en>, they
    // go right after the head tag, at range.last + 1.
    val openTag = HEAD_OPEN_TAG.find(html) ?: HTML_OPEN_TAG.find(html) ?: return tags + html
    val at = openTag.range.last + 1
    return html.substring(0, at) + tags + html.substring(at)
}

package io.cloudx.sdk.internal.httpclient

import android.content.Context
import androidx.webkit.WebViewCompat
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Supplies the installed Chromium WebView **version**.
 *
 * [androidx.webkit.WebViewCompat.getCurrentWebViewPackage] is a slow synchronous call, so [warmUp]
 * resolves it once and caches the result; [versionOrNull] only reads the cache.
 */
internal class WebViewInfoProvider(
    private val resolveVersion: () -> String?,
) {

    /** Last resolved WebView version, available synchronously after [warmUp].
     * `@Volatile` because it may be written and read on different threads. */
    @Volatile
    private var warmedVersion: String? = null

    /**
     * Looks up the active Chromium WebView version and caches it. Should be called off the main
     * thread. Failures leave [versionOrNull] unchanged.
     */
    fun warmUp() {
        // Both a thrown exception and a null version leave any earlier cached version in place.
        val resolved = runCatching { resolveVersion() }.getOrNull()
        if (resolved != null) {
            warmedVersion = resolved
        }
    }

    /** The version cached by [warmUp], or `null` if unknown. Never resolves synchronously. */
    fun versionOrNull(): String? = warmedVersion

    companion object {

        /**
         * The resolver captures the context given on first use, and every later lookup reuses this
         * single instance.
         */
        private val singleton = ContextSingleton { context ->
            WebViewInfoProvider(
                resolveVersion = {
                    WebViewCompat.getCurrentWebViewPackage(context)?.versionName
                },
            )
        }

        /**
         * This only returns the shared instance; the slow lookup runs only when warmUp is called.
         */
        fun instance(context: Context) = singleton.get(context)
    }
}

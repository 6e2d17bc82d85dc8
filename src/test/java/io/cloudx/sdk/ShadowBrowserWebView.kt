package io.cloudx.sdk

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** A WebView that finishes loading a page as a browser does: the client hears the page finished. */
@Implements(WebView::class)
class ShadowBrowserWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // Robolectric runs the page-load callbacks on the main looper for loads made after this.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}

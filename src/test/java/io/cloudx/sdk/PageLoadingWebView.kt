package io.cloudx.sdk

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Test shadow: a WebView whose HTML loads finish (Robolectric's WebView runs no page, so the
 * renderer's loads would otherwise wait for a page that never ends).
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}

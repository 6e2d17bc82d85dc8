// Stand-in for the IAB Open Measurement SDK's AdSessionContext (partner build com.iab.omid.library.cloudxio), which
// no registry serves: what an HTML ad session measures.
package com.iab.omid.library.cloudxio.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    final WebView webView;

    private AdSessionContext(WebView webView) {
        this.webView = webView;
    }

    public static AdSessionContext createHtmlAdSessionContext(
            Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and WebView are required");
        }
        // This stub keeps only the WebView. The real context keeps every argument.
        return new AdSessionContext(webView);
    }
}

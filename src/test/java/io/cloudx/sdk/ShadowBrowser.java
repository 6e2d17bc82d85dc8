/*
 * Fakes just enough of a WebView engine for tests, and the three shadows must be installed
 * together. Page fires the client's success-path page-load callbacks whenever HTML is loaded.
 * Features reports only the web-message-listener feature as supported, and Messages records each
 * registered listener in a static weak map keyed by WebView. The static helpers drive a page from
 * the test side: postMessage reads that map, tapLink replays a touch and asks the view's client
 * about the navigation, and callInterface reflects into a registered JavaScript interface.
 */
package io.cloudx.sdk;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Tests' stand-in for the device's WebView engine: a page loads and finishes as in a browser; a
 * page's {@code postMessage} to a named object reaches the listener the app registered for it; a
 * tapped link navigates the main frame; the page's script calls the app's JavaScript interfaces.
 * Use with {@code @Config(shadows = {ShadowBrowser.Page.class, ShadowBrowser.Features.class,
 * ShadowBrowser.Messages.class}, instrumentedPackages = "androidx.webkit")}.
 */
public final class ShadowBrowser {
    /**
     * Weak keys let a finished test's WebView be collected together with its listeners. Each inner
     * map goes from JavaScript object name to listener, and a later registration under the same
     * name replaces the earlier one.
     */
    private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners =
            new WeakHashMap<>();

    private ShadowBrowser() {}

    /** Posts [data] from the main frame of [view]'s page to its object [name]; false if none. */
    public static boolean postMessage(WebView view, String name, String data) {
        Map<String, WebViewCompat.WebMessageListener> objects = listeners.get(view);
        WebViewCompat.WebMessageListener listener = objects == null ? null : objects.get(name);
        // Returns false without posting when that view or that name has no registered listener,
        // which lets a test assert that a page object was never set up.
        if (listener == null) return false;
        // The message is marked as coming from the main frame (true) of a fixed origin, and the
        // reply proxy discards anything the app sends back.
        listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse("https://appassets.androidplatform.net"), true, new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {}
        });
        return true;
    }

    /** The user taps a link to [url] in [view]'s page: a touch, then the main frame navigates. */
    public static boolean tapLink(WebView view, String url) {
        // Down and up share one timestamp and point, so the view sees an instant tap at (1, 1)
        // before the navigation request.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0));
        // The request looks like a user-initiated main-frame GET that is not a redirect, which is
        // what a tapped link produces.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // Returns the app client's own shouldOverrideUrlLoading answer, so true means the app
        // handled the navigation itself.
        return Shadow.<ShadowWebView>extract(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    /** The page's script calls [method]([arg]) on the app's JavaScript interface [name] in [view]. */
    public static void callInterface(WebView view, String name, String method, String arg) throws Exception {
        // getMethod finds only public methods that take a single String. setAccessible still
        // allows the call when the interface class itself is not public, and an exception the
        // method throws reaches the caller wrapped in InvocationTargetException.
        Object target = Shadow.<ShadowWebView>extract(view).getJavascriptInterface(name);
        Method call = target.getClass().getMethod(method, String.class);
        call.setAccessible(true);
        call.invoke(target, arg);
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The callbacks run before the real shadow stores the content, so the client sees the
            // page finish synchronously inside the load call.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reads as unsupported, so code that checks any other feature
            // takes its fallback path.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Messages {
        @Implementation
        public static void addWebMessageListener(
                WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
            // The allowed origin rules are ignored, so a message from any origin reaches the
            // listener.
            listeners.computeIfAbsent(webView, v -> new HashMap<>()).put(jsObjectName, listener);
        }
    }
}

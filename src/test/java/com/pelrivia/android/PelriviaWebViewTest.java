/*
 * Drives PelriviaWebView under Robolectric with its native callbacks shadowed into a string list,
 * so each test can assert exactly which callbacks fired and in what order. The tests fire the
 * WebView client's page and navigation events by hand and call the private CaptureTexture by
 * reflection. They also invoke the page trackers' JavaScript interfaces directly and then idle the
 * main looper. A bitmap-backed IWebSurface supplies the canvas and counts the frames posted back.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PelriviaWebViewTest.ShadowPelriviaWebView.class)
public class PelriviaWebViewTest {

    /** The native plugin's side of PelriviaWebView: records the callbacks it gets. */
    @Implements(PelriviaWebView.class)
    public static class ShadowPelriviaWebView {
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void OnHtmlLoaded() {
            calls.add("OnHtmlLoaded");
        }

        @Implementation
        protected void OnClicked(String url) {
            calls.add("OnClicked " + url);
        }

        @Implementation
        protected void OnHtmlLoadedTracked(int size, String pelriviaEnv) {
            calls.add("OnHtmlLoadedTracked " + size + " " + pelriviaEnv);
        }

        @Implementation
        protected void OnCPUUsageTracked(int longFrameCount, int longFrameTotalMs, String pelriviaEnv) {
            calls.add("OnCPUUsageTracked " + longFrameCount + " " + longFrameTotalMs + " " + pelriviaEnv);
        }
    }

    /** A bitmap-backed surface, as the native side gives for bitmap capturing. */
    private static class BitmapSurface implements IWebSurface {
        /**
         * Same 320 by 50 size the tests pass to PelriviaWebView.
         */
        final Bitmap bitmap = Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888);
        int posted;

        @Override public Surface GetSurface() { return null; }
        @Override public Canvas GetCanvas() { return new Canvas(bitmap); }
        /**
         * Counts canvases handed back, so a single capture can be checked to post exactly once.
         */
        @Override public void UnlockAndPostCanvas(Canvas canvas) { posted++; }
        @Override public Bitmap GetBitmap() { return bitmap; }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void loadsAPageReportsItOnceAndCapturesItIntoTheSurface() throws Exception {
        BitmapSurface surface = new BitmapSurface();
        PelriviaWebView pelrivia = new PelriviaWebView(activity, surface, 320, 50, 1, 42L);
        ShadowPelriviaWebView nativeSide = Shadow.extract(pelrivia);
        // GetWebView exposes the inner WebView so Robolectric's shadow can read its client and
        // last loaded URL.
        WebView webView = pelrivia.GetWebView();
        String url = "https://ads.example.test/page";

        pelrivia.LoadUrl(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        // onPageFinished fires twice on purpose: OnHtmlLoaded must still be reported only once.
        client.onPageFinished(webView, url);
        client.onPageFinished(webView, url);
        // The native side reads frames through the private CaptureTexture, as JNI does.
        Method capture = PelriviaWebView.class.getDeclaredMethod("CaptureTexture");
        capture.setAccessible(true);

        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals(List.of("OnHtmlLoaded"), nativeSide.calls);
        // CaptureTexture returns the surface's own bitmap instance and posts the canvas once.
        assertSame(surface.bitmap, capture.invoke(pelrivia));
        assertEquals(1, surface.posted);
    }

    @Test
    public void onlyTheFirstNavigationAfterATouchIsReportedAsAClickAndBlocked() {
        PelriviaWebView pelrivia = new PelriviaWebView(activity, new BitmapSurface(), 320, 50, 1, 42L);
        ShadowPelriviaWebView nativeSide = Shadow.extract(pelrivia);
        WebView webView = pelrivia.GetWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The touch arms click detection for the next navigation only.
        pelrivia.Touch(10, 10);

        // The first navigation after the touch is reported through OnClicked and blocked by
        // returning true; the second goes through unblocked and unreported.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://advertiser.example.test/")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://advertiser.example.test/next")));
        assertEquals(List.of("OnClicked https://advertiser.example.test/"), nativeSide.calls);
    }

    @Test
    public void thePagesTrackersReportTheirMetricsWithItsEnvironment() throws Exception {
        // 1 | USE_RESOURCE_TRACKER | USE_CPU_TRACKER, as the native side passes them
        PelriviaWebView pelrivia = new PelriviaWebView(activity, new BitmapSurface(), 320, 50, 1 | 4 | 8, 42L);
        ShadowPelriviaWebView nativeSide = Shadow.extract(pelrivia);
        WebView webView = pelrivia.GetWebView();

        // Both payloads carry the same pelriviaEnv, which each callback must pass on unchanged.
        post(webView, "resourceMonitor", "{\"pelriviaEnv\":\"stage-3\",\"jsLibraries\":[{\"size\":14.6}]}");
        post(webView, "cpuMonitor", "{\"type\":\"cpuMetrics\",\"slowFrames\":7,\"totalBlockedMs\":123.4,\"pelriviaEnv\":\"stage-3\"}");

        // The size 14.6 arrives as 15, so it is rounded to nearest, while 123.4 ms becomes 123;
        // slowFrames 7 becomes longFrameCount.
        assertEquals(List.of("OnHtmlLoadedTracked 15 stage-3", "OnCPUUsageTracked 7 123 stage-3"), nativeSide.calls);
    }

    @Test
    public void destroyTakesTheShownViewOffTheActivityWindow() {
        PelriviaWebView pelrivia = new PelriviaWebView(activity, new BitmapSurface(), 320, 50, 1, 42L);
        WebView webView = pelrivia.GetWebView();
        // SetVisible(true) attaches the WebView to the activity's view tree, which the parent
        // check confirms before Destroy.
        pelrivia.SetVisible(true);
        assertNotNull(webView.getParent());

        pelrivia.Destroy();

        assertNull(webView.getParent());
    }

    /** What the page's script does: calls the named JavaScript interface's onResourceEvent. */
    private static void post(WebView webView, String name, String json) throws Exception {
        // Found by the name the tracker registered on the WebView, the name page script would use
        // to reach it.
        Object monitor = shadowOf(webView).getJavascriptInterface(name);
        Method onResourceEvent = monitor.getClass().getMethod("onResourceEvent", String.class);
        // Needed because the interface's class need not be public, and invoke would then fail even
        // on a public method.
        onResourceEvent.setAccessible(true);
        onResourceEvent.invoke(monitor, json);
        // Idling runs anything the interface posted to the main thread, so callbacks made there
        // are recorded before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture, the shape a tap on a link produces.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}

/*
 * Hosts a WebView for native code and reports page loads, clicks, errors, crashes and JavaScript
 * messages back through native callbacks. The constructor reads captureFlags. With advanced
 * capturing, the WebView is shown in a Presentation on a VirtualDisplay that renders into the
 * IWebSurface surface. With bitmap capturing, CaptureTexture draws the view into the surface
 * canvas, optionally using a software layer. Optional JavaScript interfaces report script sizes
 * and slow-frame metrics. Touch sets a flag so that the next navigation is reported as OnClicked
 * instead of being loaded. Destroy sets isDestroying first, so callbacks already queued on the UI
 * thread and CaptureTexture stop calling into native code.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PelriviaWebView {
    /**
     * Native handle passed in by the caller; Destroy resets it to 0.
     */
    private long peer;
    /**
     * Bit flags combined in the captureFlags constructor argument, e.g. 1 | 4 = 5 enables bitmap
     * capture with the resource tracker.
     */
    private static final int BITMAP_CAPTURING = 1;
    private static final int ADVANCED_CAPTURING = 2;
    private static final int USE_RESOURCE_TRACKER = 4;
    private static final int USE_CPU_TRACKER = 8;
    /**
     * Used only when bitmap capturing is on and advanced capturing is off: 1 | 16 = 17 enables the
     * software layer, while 2 | 16 = 18 ignores it.
     */
    private static final int USE_SOFTWARE_LAYER = 16;
    /**
     * isLoading is true from onPageStarted until onPageFinished. isAlreadyLoaded makes
     * OnHtmlLoaded fire once for each started page.
     */
    private boolean isLoading = false;
    private boolean isAlreadyLoaded = false;
    /**
     * Set by Touch, consumed by shouldOverrideUrlLoading and cleared by ResetClickProcessing.
     */
    boolean isUnderClickProcessing = false;

    private int width;
    private int height;

    private WebView webView;
    private IWebSurface webSurface;
    private VirtualDisplay virtualDisplay;
    private Activity mainActivity;
    private PelriviaPresentation presentation;
    private Context displayContext;
    private WebViewClient webViewClient;
    public native void OnHtmlLoaded();
    public native void OnReceivedError(int errorCode, String description);
    public native void OnCrashed();
    public native void OnJavaScriptMessage(String message);
    public native void OnEvaluateJavascriptResult(String result);
    public native void OnClicked(String url);
    public native void Log(String message);
    public native void OnHtmlLoadedTracked(int size, String pelriviaEnv);
    public native void OnCPUUsageTracked(int long_frame_count, int long_frame_total_ms, String pelriviaEnv);
    WindowManager.LayoutParams layoutParams;
    /**
     * Static and incremented for each advanced-capture instance, so every virtual display gets its
     * own name.
     */
    private static int displayID = 0;
    /**
     * URL of the last finished page or intercepted click; a direct touch on the view reports it.
     */
    private String lastUrl = "";
    private ResourceMonitorInterface resourceMonitor = null;
    private CPUMonitorInterface cpuMonitor = null;
    /**
     * Checked by CaptureTexture and by every lambda posted to the UI thread, so nothing reaches
     * native code after Destroy begins.
     */
    private final AtomicBoolean isDestroying = new AtomicBoolean(false);
    private boolean isCapturingBitmap = false;
    private boolean isUseAdvancedCapturing = false;


    public PelriviaWebView(Activity activity, IWebSurface iwebSurface, int width, int height, int captureFlags, long peer) {
        this.peer = peer;
        mainActivity = activity;
        // Example: captureFlags 3 sets both booleans, and the advanced branch below takes
        // precedence over the bitmap branch.
        isCapturingBitmap = (captureFlags & BITMAP_CAPTURING) != 0;
        isUseAdvancedCapturing = (captureFlags & ADVANCED_CAPTURING) != 0;
        webSurface = iwebSurface;
        this.width = width;
        this.height = height;
        webView = new WebView(activity);

        if (isUseAdvancedCapturing) {
            DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            // 160 is the baseline density, so the display has a scale factor of 1. The
            // PRESENTATION flag allows a Presentation to be shown on this display.
            virtualDisplay = displayManager.createVirtualDisplay("WebViewDisplay" + displayID++, width, height, 160, webSurface.GetSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);

            Display display = virtualDisplay.getDisplay();
            // The presentation uses this context so that it takes the virtual display's metrics
            // rather than the activity's.
            displayContext = activity.createDisplayContext(display);

            presentation = new PelriviaPresentation(displayContext, display);
        }
        else if (isCapturingBitmap) {
            if ((captureFlags & USE_SOFTWARE_LAYER) != 0) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Laid out by hand because no parent lays the view out; CaptureTexture draws using these
        // bounds.
        webView.layout(0, 0, width, height);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Together with the wide viewport being off, a scale of 100 percent maps page pixels one
        // to one onto width and height.
        webView.setInitialScale(100);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                // Reset on each start so that the next onPageFinished reports the load again.
                isAlreadyLoaded = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                isLoading = false;
                super.onPageFinished(view, url);
                // Repeated finish calls after a single start are dropped, so native code sees one
                // OnHtmlLoaded for each page.
                if (isAlreadyLoaded)
                    return;
                isAlreadyLoaded = true;
                // Writes cookies to persistent storage before native code is told the page is
                // loaded.
                CookieManager.getInstance().flush();
                lastUrl = url;
                OnHtmlLoaded();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (errorResponse != null) {
                    int statusCode = errorResponse.getStatusCode();
                    // Example: a 404 is reported as code 404 with the reason phrase, a newline,
                    // then "Url: " and the request URL.
                    String reason = errorResponse.getReasonPhrase() + "\nUrl: " + request.getUrl().toString();
                    OnReceivedError(statusCode, reason);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (webView != null)
                    webView.destroy();
                OnCrashed();
                // Returning true tells WebView that the app has handled the loss of the render
                // process, so the app process is not terminated. The destroyed view must not be
                // used again.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // While a page is loading, redirects and script-driven loads continue normally.
                if (isLoading)
                    return false;
                // The first navigation after Touch counts as a click: the flag is consumed, the
                // URL is stored and sent to native code, and returning true cancels the load.
                if (isUnderClickProcessing) {
                    isUnderClickProcessing = false;
                    lastUrl = request.getUrl().toString();
                    OnClicked(request.getUrl().toString());
                    return true;
                }
                return false;
            }
        };

        webView.setWebViewClient(webViewClient);

        // Touch sends events straight to onTouchEvent and so bypasses this listener. Only real
        // touches arrive here; they report lastUrl and are consumed, so the page never receives
        // them.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    OnClicked(lastUrl);
                }
                return true;
            }
        });

        // Used by SetVisible to add the view as a window. FLAG_NOT_TOUCHABLE means that window
        // itself receives no touches.
        layoutParams = new WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, // Панель приложения
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | // Не принимает касания
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, // Без ограничений по экрану
                PixelFormat.TRANSLUCENT // Прозрачный фон
        );
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;

        if ((captureFlags & USE_RESOURCE_TRACKER) != 0) {
            resourceMonitor = new ResourceMonitorInterface();
            // Page scripts reach this object as window.resourceMonitor and call onResourceEvent
            // with a JSON string.
            webView.addJavascriptInterface(resourceMonitor, "resourceMonitor");
        }
        if ((captureFlags & USE_CPU_TRACKER) != 0) {
            cpuMonitor = new CPUMonitorInterface();
            webView.addJavascriptInterface(cpuMonitor, "cpuMonitor");
        }

        // Shown last, after the settings, client and JavaScript interfaces are in place.
        if (isUseAdvancedCapturing) {
            presentation.setContentView(webView);
            presentation.show();
        }
    }

    public void SetWebContentsDebuggingEnabled(boolean isEnabled) {
        if (webView != null) {
            // The debugging switch is process-wide. The chrome client below also logs console
            // messages.
            WebView.setWebContentsDebuggingEnabled(isEnabled);
            webView.setWebChromeClient(new LoggingWebChromeClient());
        }
    }

    /**
     * Draws the current frame into the surface canvas, posts it, then returns the surface bitmap.
     * If no canvas is available, the bitmap is returned without a new draw. Returns null once
     * Destroy has begun.
     */
    private Bitmap CaptureTexture() {
        if (isDestroying.get() || webView == null || webSurface == null) {
            Log.e("Pelrivia", "Java CaptureTexture. Return null because isDestroying.get() || webView == null || webSurface == null");
            return null;
        }

        Canvas canvas = webSurface.GetCanvas();
        if (canvas == null) {
            Log.w("Pelrivia", "Canvas is null!");
        } else {
            webView.draw(canvas);
            webSurface.UnlockAndPostCanvas(canvas);
        }
        return webSurface.GetBitmap();
    }

    public void LoadData(String html, String base) {
        try {
            // The base URL lets relative links in the HTML resolve; the history URL is left null.
            webView.loadDataWithBaseURL(base, html, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void LoadUrl(String url) {
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void EvaluateJavascript(String script) {
        // WebView passes the script's value as a JSON string, for example "null" when there is no
        // value.
        webView.evaluateJavascript(script, result -> {
            OnEvaluateJavascriptResult(result);
        });
    }

    public void Touch(int x, int y) {
        try {
            // Set before the synthetic events so that the navigation they cause is intercepted as
            // a click. If no navigation follows, the flag stays set until ResetClickProcessing.
            isUnderClickProcessing = true;

            long downTime = SystemClock.uptimeMillis();
            // Both events share one down time and one event time, 100 ms ahead.
            long eventTime = SystemClock.uptimeMillis() + 100;

            if (webView != null) {
                MotionEvent downEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0);
                // Calling onTouchEvent directly skips the touch listener, so the page receives
                // this tap.
                webView.onTouchEvent(downEvent);

                MotionEvent upEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0);
                webView.onTouchEvent(upEvent);
            }
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void SetVisible(boolean visible) {
        try {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
            ViewParent parent = webView.getParent();

            // Adding only while getParent is null keeps the same view from being added to the
            // window manager twice.
            if (visible && parent == null)
            {
                WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(webView, layoutParams);
            }
            else if (!visible && parent instanceof WindowManager) {
                ((WindowManager) parent).removeView(webView);
            }
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void Resize(int width, int height) {
        Log.d("Pelrivia", "Call Resize");
        this.width = width;
        this.height = height;

        Log.d("Pelrivia", "Change webview layout");

        layoutParams.width = width;
        layoutParams.height = height;
        // Re-laid out so that later draws use the new size.
        webView.layout(0, 0, width, height);

        if (isUseAdvancedCapturing) {
            if (virtualDisplay != null) {
                Log.d("Pelrivia", "virtual display resize and set new surface");
                virtualDisplay.resize(width, height, 160);
                // After the resize, the display is pointed at whatever surface webSurface now
                // returns.
                virtualDisplay.setSurface(webSurface.GetSurface());
            }
            if (presentation != null) {
                // Keeps the presentation window the same size as the resized display.
                presentation.getWindow().setLayout(width, height);
            }
        }
    }

    public void ResetClickProcessing() {
        isUnderClickProcessing = false;
    }

    public boolean IsUnderClickProcessing() {
        return isUnderClickProcessing;
    }

    public WebView GetWebView() {
        return webView;
    }

    /**
     * The empty overrides replace Presentation's own handling of display changes and of start.
     */
    private class PelriviaPresentation extends Presentation {
        public PelriviaPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        public void onDisplayChanged() {
        }

        @Override
        protected void onStart() {
        }
    }

    /**
     * Registered under the caller's name by AddScriptMessageHandler. postMessage runs on a
     * JavaScript bridge thread, so the message is moved to the UI thread.
     */
    private class JavaScriptMessengerInterface {
        @android.webkit.JavascriptInterface
        public void postMessage(final String message) {
            mainActivity.runOnUiThread(() -> {
                if (isDestroying.get() || webView == null)
                    return;
                OnJavaScriptMessage(message);
            });
        }
    }

    /**
     * Handles JSON events whose type is "cpuMetrics". slowFrames defaults to 0 when absent, and
     * totalBlockedMs is truncated, for example 123.9 becomes 123.
     */
    private class CPUMonitorInterface {
        private String storedPelriviaEnv = null;
        @JavascriptInterface
        public void onResourceEvent(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);

                if (data.has("pelriviaEnv")) {
                    // Remembered across events; an event without it reports the last value seen,
                    // or an empty string if none has arrived yet.
                    storedPelriviaEnv = data.getString("pelriviaEnv");
                }

                if ("cpuMetrics".equals(data.optString("type"))) {
                    String metricType = data.optString("metricType");
                    int slowFrames = data.optInt("slowFrames");
                    double totalBlockedMs = data.optDouble("totalBlockedMs");
                    double totalFrameDurationMs = data.optDouble("totalFrameDurationMs");
                    int longFrameTotalMs = (int) totalBlockedMs;
                    String pelriviaEnv = storedPelriviaEnv;
                    if (pelriviaEnv == null) {
                        pelriviaEnv = "";
                    }
                    final String pelriviaEnvFinal = pelriviaEnv;
                    mainActivity.runOnUiThread(() -> {
                        if (isDestroying.get() || webView == null)
                            return;
                        OnCPUUsageTracked(slowFrames, longFrameTotalMs, pelriviaEnvFinal);
                    });
                }
            } catch (JSONException e) {
                Log.e("CPUMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }

    /**
     * Adds up the rounded size of each entry in jsLibraries, for example 10.4 + 20.6 gives 10 + 21
     * = 31. An entry with no size throws, and the whole event is logged and dropped.
     */
    private class ResourceMonitorInterface {
        private  String storedPelriviaEnv = null;
        @JavascriptInterface
        public void onResourceEvent(String jsonData) {
            try {
                JSONObject data = new JSONObject(jsonData);

                if (data.has("pelriviaEnv")) {
                    // Remembered across events, so a later event without pelriviaEnv still reports
                    // the last value seen.
                    storedPelriviaEnv = data.getString("pelriviaEnv");
                }

                // pelriviaEnv has already been stored at this point, so an event without
                // jsLibraries still updates it.
                if (!data.has("jsLibraries")) {
                    Log.e("ResourceMonitor", "No jsLibraries data found!");
                    return;
                }
                JSONArray resources = data.getJSONArray("jsLibraries");
                double totalSize = 0.0;

                for (int i = 0; i < resources.length(); i++) {
                    JSONObject resource = resources.getJSONObject(i);
                    double size = resource.getDouble("size");
                    totalSize += (double) Math.round(size);
                }
                // The sum is truncated to an int before it is sent to native code.
                int size = (int)totalSize;

                String pelriviaEnv = storedPelriviaEnv;
                if (pelriviaEnv == null) {
                    pelriviaEnv = "";
                }

                final String pelriviaEnvFinal = pelriviaEnv;
                mainActivity.runOnUiThread(() -> {
                    if (isDestroying.get() || webView == null)
                        return;
                    OnHtmlLoadedTracked(size, pelriviaEnvFinal);
                });
            } catch (JSONException e) {
                Log.e("ResourceMonitor", "Error parsing resource data: " + e.getMessage());
            }
        }
    }

    public void AddScriptMessageHandler(String handlerName) {
        if (handlerName == null || handlerName.isEmpty())
            return;
        // Each name gets a new messenger instance. Interfaces added after a page has loaded become
        // visible to scripts only on the next load.
        webView.addJavascriptInterface(new JavaScriptMessengerInterface(), handlerName);
    }

    public void Destroy() {
        try {
            // Set first so that callbacks already posted to the UI thread return without calling
            // native code.
            isDestroying.set(true);
            peer = 0;

            if (isUseAdvancedCapturing) {
                // The presentation is dismissed before the virtual display it draws on is
                // released.
                presentation.dismiss();
                virtualDisplay.release();
            }
            // With the surface cleared, CaptureTexture returns null from now on.
            webSurface = null;

            if (webView != null) {
                if (cpuMonitor != null) {
                    // Removed under the same names used in the constructor.
                    webView.removeJavascriptInterface("cpuMonitor");
                    cpuMonitor = null;
                }
                if (resourceMonitor != null) {
                    webView.removeJavascriptInterface("resourceMonitor");
                    resourceMonitor = null;
                }
                // In advanced mode the view belongs to the presentation, so only a view added as a
                // window is removed. removeViewImmediate detaches it synchronously, before
                // destroy.
                if (!isUseAdvancedCapturing && webView.getParent() != null) {
                    WindowManager windowManager = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeViewImmediate(webView);
                }
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            Log.e("PelriviaWebView", "Error during Destroy: " + e.getMessage());
        }
    }

    /**
     * Installed by SetWebContentsDebuggingEnabled. Both console overloads log the message.
     */
    public class LoggingWebChromeClient extends WebChromeClient {
        private static final String TAG = "OMID";

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            try {
                Log.d(TAG, "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
                super.onConsoleMessage(message, lineNumber, sourceID);
            } catch (Throwable e) {
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(TAG, "invoked: onConsoleMessage() - " + consoleMessage.message());
            // Returning true marks the message as handled by the app.
            return true;
        }
    }
}

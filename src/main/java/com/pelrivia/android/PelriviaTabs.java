/*
 * Opens URLs in a Custom Tab and passes the tab's lifecycle to native callbacks. The constructor
 * looks for a browser that offers the Custom Tabs service and binds to it. When the service
 * connects, the client is warmed up and a session is created with a callback that turns navigation
 * events into native calls. Open checks the URL, stores it for the finished-loading report and
 * launches the tab. Failures go through the native OnReceivedError instead of being thrown.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

@SuppressWarnings("unused")
public class PelriviaTabs { private CustomTabsClient tabsClient;
    private CustomTabsSession tabsSession;
    private CustomTabsServiceConnection tabsServiceConnection;
    private CustomTabsCallback tabsCallback;
    private boolean isSupported;
    /**
     * Kept because the NAVIGATION_FINISHED handler reports this field, not anything from the event
     * extras.
     */
    private String currentUrl;
    public native void OnBrowserOpened();
    public native void OnBrowserFinishedLoading(String url);
    public native void OnBrowserClosed();
    public native void OnReceivedError(String description);

    private final Activity currentActivity;
    private final long peer;

    public PelriviaTabs(Activity activity, long peer) {
        currentActivity = activity;
        this.peer = peer;
        // Binding is asynchronous, so an Open call made before the connection callback runs builds
        // its intent while tabsSession is still null.
        BindCustomTabsService();
    }

    public void Open(String url) {
        // An invalid URL returns early and leaves currentUrl unchanged.
        if (!URLUtil.isValidUrl(url)) {
            OnReceivedError("PelriviaTabs. Url is not valid");
            return;
        }
        try {
            // Set before launching so that a later finished-loading event reports this URL.
            currentUrl = url;
            CustomTabsIntent intent = new CustomTabsIntent.Builder(tabsSession).build();
            intent.launchUrl(currentActivity, Uri.parse(url));
        } catch (Exception e) {
            OnReceivedError("Failed to open PelriviaTabs. " + e.toString());
        }
    }

    public boolean IsTabsSupported() {
        return isSupported;
    }

    private void BindCustomTabsService() {
        // Passing null gives no preferred package list; the result is null when no installed
        // browser offers the service.
        String packageName = CustomTabsClient.getPackageName(currentActivity.getApplicationContext(), null);
        if (packageName == null) {
            OnReceivedError("CustomTabsService is not supported");
            isSupported = false;
            return;
        }
        // Set before the bind completes, so this means a provider exists, not that a session is
        // ready.
        isSupported = true;
        tabsCallback = new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                // Other navigation events, such as started or failed, fall through and are
                // ignored.
                switch (navigationEvent) {
                    case NAVIGATION_FINISHED:
                        OnBrowserFinishedLoading(currentUrl);
                        break;
                    case TAB_SHOWN:
                        OnBrowserOpened();
                        break;
                    case TAB_HIDDEN:
                        OnBrowserClosed();
                        break;
                }
            }
        };
        tabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                tabsClient = client;
                tabsClient.warmup(0L);
                // The session carries tabsCallback; without it the tab would report no navigation
                // events.
                tabsSession = tabsClient.newSession(tabsCallback);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so that Open builds later intents without a session from the lost
                // connection.
                tabsClient = null;
                tabsSession = null;
            }
        };
        CustomTabsClient.bindCustomTabsService(currentActivity, packageName, tabsServiceConnection);
    }
}

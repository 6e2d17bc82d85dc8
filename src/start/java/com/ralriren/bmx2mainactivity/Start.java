/*
 * Wraps the whole run in one JUnit test, so that main can start Robolectric through JUnitCore. The
 * test steps through the activity lifecycle, then points the SDK's init server at a local server
 * before initializing. It polls for each asynchronous outcome with runUntil and tears down in
 * reverse order: banner, then SDK, then server. Listener results reach the test through
 * one-element arrays that the polling reads.
 */
package com.ralriren.bmx2mainactivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import adserver.StandInAdServer;
import io.cloudx.sdk.CloudX;
import io.cloudx.sdk.CloudXAd;
import io.cloudx.sdk.CloudXAdView;
import io.cloudx.sdk.CloudXAdViewListener;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXInitializationListener;
import io.cloudx.sdk.CloudXSdkConfiguration;
import io.cloudx.sdk.ShadowBrowser;
import io.cloudx.sdk.internal.testing.CXDebugConfig;
import io.cloudx.sdk.internal.testing.CXInitServer;

import java.util.concurrent.TimeUnit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs MainActivity in its host, Robolectric, as the launcher would, and prints what happens.
 * A first instance leaves its Unity player running; the launched one quits it in onCreate, resumes, then
 * receives a push intent in onNewIntent and forwards it to the messaging service. Then the host initializes
 * the ad SDK against the stand-in ad server, prints the ad units of the configuration it gets, and shows a banner
 * over the game loaded through the stand-in's auction. The device's WebView engine stands in as ShadowBrowser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBrowser.Page.class})
@SuppressWarnings("deprecation")
public class Start {
    public static void main(String[] args) {
        // JUnitCore runs the class under its RobolectricTestRunner, so the @Config shadows apply
        // even when started from main.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.Test
    public void launch() throws InterruptedException {
        // Sends Android log output to stdout, between the printed step headers.
        ShadowLog.stream = System.out;
        System.out.println("== previous instance");
        // setup() takes this first activity through create, start, resume and visible. Nothing
        // destroys it, so it is still alive when the second one starts.
        Robolectric.buildActivity(MainActivity.class).setup();

        System.out.println("== MainActivity: create, resume");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();

        System.out.println("== push intent to onNewIntent");
        Intent push = new Intent("com.example.PUSH", Uri.parse("app://push/42"));
        push.putExtra("title", "Hello");
        push.putExtra("body", "A new message");
        // Delivers the intent to the resumed activity's onNewIntent.
        controller.newIntent(push);

        // Takes the first service start the shadow recorded; if there was none, this is null and
        // the next line throws.
        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        System.out.println("forwarded to " + forwarded.getComponent().getClassName());
        System.out.println("  action: " + forwarded.getAction());
        System.out.println("  data:   " + forwarded.getData());
        for (String key : forwarded.getExtras().keySet()) {
            System.out.println("  extra:  " + key + " = " + forwarded.getExtras().get(key));
        }

        System.out.println("== SDK: initialize against the stand-in ad server");
        StandInAdServer server = new StandInAdServer().start();
        // Set before initialize, so the config fetch goes to the local server's init URL.
        CXDebugConfig.setInitServer(new CXInitServer.Custom(server.getInitUrl()));
        // One-element arrays, because the anonymous listener can only capture effectively final
        // locals.
        CloudXSdkConfiguration[] configuration = new CloudXSdkConfiguration[1];
        CloudXError[] error = new CloudXError[1];
        CloudX.initialize(controller.get(), StandInAdServer.APP_KEY, null, new CloudXInitializationListener() {
            @Override
            public void onInitialized(CloudXSdkConfiguration sdkConfiguration) {
                configuration[0] = sdkConfiguration;
            }

            @Override
            public void onInitializationFailed(CloudXError initError) {
                error[0] = initError;
            }
        });
        // Robolectric runs main-looper tasks only when the looper is idled, so the wait has to
        // drive the looper rather than just sleep.
        runUntil(() -> configuration[0] != null || error[0] != null);
        // Null here means either a reported failure or no callback within 20 s; the printed
        // message tells which.
        if (configuration[0] == null) {
            System.out.println("initialization failed: " + (error[0] == null ? "no answer" : error[0].getFormattedMessage()));
        } else {
            System.out.println("initialized from " + server.getInitUrl());
            configuration[0].getAdUnitConfigurations().forEach((adUnitId, adUnit) ->
                    System.out.println("  ad unit: " + adUnitId + (adUnit.getHasLoadPlan() ? " (load plan)" : "")));

            System.out.println("== banner-1 over the game");
            CloudXAdView banner = CloudX.createBanner(controller.get(), "banner-1");
            String[] outcome = new String[1];
            // Set before load(), so the load outcome has a receiver.
            banner.setListener(new CloudXAdViewListener() {
                @Override
                public void onAdLoaded(CloudXAd ad) {
                    outcome[0] = "loaded from " + ad.getNetworkName() + ", creative " + ad.getCreativeId();
                }

                @Override
                public void onAdLoadFailed(String adUnitId, CloudXError loadError) {
                    outcome[0] = "failed: " + loadError.getFormattedMessage();
                }

                @Override
                public void onAdClicked(CloudXAd ad) {}

                @Override
                public void onAdExpanded(CloudXAd ad) {}

                @Override
                public void onAdCollapsed(CloudXAd ad) {}
            });
            controller.get().addContentView(banner, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            banner.load();
            // Ends on either callback; after a 20 s timeout, outcome stays null and prints as
            // "banner null".
            runUntil(() -> outcome[0] != null);
            System.out.println("banner " + outcome[0]);
            banner.destroy();
        }
        // Reached on both branches, so a failed init is also deinitialized.
        CloudX.deinitialize();
        server.stop();
    }

    /** Runs the main looper, whose clock follows the host's time, until [done] or 20 s; the SDK's network work runs meanwhile. */
    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Host wall-clock deadline of 20,000 ms; at 20 ms of sleep per pass, that allows at most
        // about 1,000 passes.
        long deadline = System.currentTimeMillis() + 20_000;
        // Checked before the first idle, so a condition that is already met returns at once.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The looper idle takes little host time, so this sleep is what paces the loop.
            Thread.sleep(20);
        }
    }
}

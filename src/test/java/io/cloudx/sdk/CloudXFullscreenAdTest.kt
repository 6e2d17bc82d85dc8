/*
 * Drives interstitial, rewarded and app-open ads end to end under Robolectric against the
 * StandInSdk server. Every listener callback is recorded as a string, so each test can assert the
 * exact order of events. The helper loadAndPresent loads an ad, waits for the loaded callback and
 * calls show. It then builds the CloudXFullscreenActivity by hand from the Intent the host
 * Activity started, because Robolectric records started Activities but does not launch them. close
 * and tapLink act on the presented view tree, and server reports are polled through requestsTo
 * with StandInSdk.runUntil because they arrive asynchronously.
 */
package io.cloudx.sdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.cloudx.sdk.internal.renderer.CloudXFullscreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Interstitial, rewarded and app-open ads through [CloudX], from the stand-in ad server to the presentation Activity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBrowser.Page::class])
class CloudXFullscreenAdTest {

    /**
     * Implements all three fullscreen listener interfaces so one recorder serves every format.
     * Errors are recorded with their code, and rewards as label x amount: a reward with label
     * coins and amount 10 becomes rewarded:coinsx10.
     */
    private class Events : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {
        val names = mutableListOf<String>()
        override fun onAdLoaded(cloudXAd: CloudXAd) { names += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { names += "loadFailed:${cloudXError.code}" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { names += "displayed" }
        override fun onAdDisplayFailed(failedAd: CloudXAd, error: CloudXError) { names += "displayFailed:${error.code}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { names += "hidden" }
        override fun onAdClicked(cloudXAd: CloudXAd) { names += "clicked" }
        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { names += "rewarded:${reward.label}x${reward.amount}" }
    }

    /**
     * A real, resumed host Activity for show(). Its shadow captures the Intent for the
     * presentation Activity, which the tests then start by hand.
     */
    private val host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Loads [ad], shows it and returns the content of the presentation Activity it started. */
    private fun loadAndPresent(ad: CloudXFullscreenAd<*>, events: Events): ViewGroup {
        ad.load()
        // Waits for any event and then asserts it is exactly loaded, so a load failure shows up as
        // a list mismatch with its error code.
        StandInSdk.runUntil { events.names.isNotEmpty() }
        assertEquals(listOf("loaded"), events.names)
        assertTrue(ad.isAdReady())
        ad.show(host)
        StandInSdk.runUntil { shadowOf(host).peekNextStartedActivity() != null }
        // Robolectric does not launch the started Activity, so the test builds it from the
        // captured Intent, and setup drives it through its lifecycle to resumed.
        val presented = Robolectric.buildActivity(CloudXFullscreenActivity::class.java, shadowOf(host).nextStartedActivity)
            .setup().get()
        StandInSdk.runUntil { "displayed" in events.names }
        // Returns the root layout the Activity placed in its content frame. Callers index its
        // children to get the creative WebView and the close button.
        return presented.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    }

    private fun close(closeButton: View, events: Events) {
        // The close button may start hidden, as the rewarded test asserts, so this waits until it
        // is shown before clicking.
        StandInSdk.runUntil { closeButton.isShown }
        closeButton.performClick()
        StandInSdk.runUntil { "hidden" in events.names }
    }

    /** A tap on the creative followed by its navigation to [url]. */
    private fun tapLink(webView: WebView, url: String) {
        // A touch at (1,1) comes first so the navigation is preceded by a tap on the creative. The
        // registered WebViewClient is then asked directly whether to override a main-frame load of
        // the URL.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrame(url))
    }

    @Test
    fun interstitialShowsItsHtmlCreativeFullScreen() = StandInSdk().use { sdk ->
        val events = Events()
        val ad = CloudX.createInterstitial("interstitial-1").apply { listener = events }
        val root = loadAndPresent(ad, events)

        val link = "${sdk.server.baseUrl}/click/interstitial-1"
        tapLink(root.getChildAt(0) as WebView, link)
        StandInSdk.runUntil { "clicked" in events.names }
        // The click opens the link outside the ad: the application's shadow records an Intent
        // whose data is the click URL.
        assertEquals(link, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)

        close(root.getChildAt(1), events)
        assertEquals(listOf("loaded", "displayed", "clicked", "hidden"), events.names)
        // A shown fullscreen ad is used up: after it is hidden it is no longer ready until another
        // load.
        assertFalse(ad.isAdReady())
        // Impression and click are each reported to the server exactly once.
        assertTrue(StandInSdk.runUntil { sdk.server.requestsTo("/events/impression").size == 1 })
        assertEquals(1, sdk.server.requestsTo("/events/click").size)
    }

    @Test
    fun rewardedPlaysItsVastVideoAndGrantsTheReward() = StandInSdk().use { sdk ->
        val events = Events()
        val ad = CloudX.createRewarded("rewarded-1").apply { listener = events }
        val root = loadAndPresent(ad, events)
        val player = root.getChildAt(0) as WebView
        // For the rewarded layout the close button is the last child, and it starts hidden.
        val closeButton = root.getChildAt(root.childCount - 1)
        assertFalse(closeButton.isShown)

        // The video player page talks to the SDK through a JavaScript interface named
        // CloudXVastPlayer. Calling its onEvent by reflection with complete acts as the page
        // reporting that the video finished.
        val page = shadowOf(player).getJavascriptInterface("CloudXVastPlayer")
        val onEvent = page.javaClass.getMethod("onEvent", String::class.java).apply { isAccessible = true }
        onEvent.invoke(page, "complete")
        StandInSdk.runUntil { events.names.any { it.startsWith("rewarded") } }

        close(closeButton, events)
        // The reward callback arrives before hidden, after the video completion event.
        assertEquals(listOf("loaded", "displayed", "rewarded:coinsx10", "hidden"), events.names)
        assertTrue(StandInSdk.runUntil { sdk.server.requestsTo("/events/reward").size == 1 })
    }

    @Test
    fun appOpenShowsItsHtmlCreativeFullScreen() = StandInSdk().use {
        val events = Events()
        val ad = CloudX.createAppOpen("app-open-1").apply { listener = events }
        val root = loadAndPresent(ad, events)
        close(root.getChildAt(1), events)
        assertEquals(listOf("loaded", "displayed", "hidden"), events.names)
    }

    @Test
    fun aLoadAskedForDuringTheShowLoadsTheNextAdOnceItIsClosed() = StandInSdk().use {
        val events = Events()
        lateinit var ad: CloudXInterstitialAd
        ad = CloudX.createInterstitial("interstitial-1").apply {
            listener = object : CloudXInterstitialListener by events {
                // Delegation keeps every recording callback and adds a load() from inside
                // onAdDisplayed, while the ad is still on screen. lateinit lets the listener refer
                // to ad before it is assigned.
                override fun onAdDisplayed(cloudXAd: CloudXAd) = events.onAdDisplayed(cloudXAd).also { ad.load() }
            }
        }
        close(loadAndPresent(ad, events).getChildAt(1), events)
        StandInSdk.runUntil { events.names.size > 3 }
        // The second loaded comes only after hidden, so a load asked for during the show waits
        // until the ad closes.
        assertEquals(listOf("loaded", "displayed", "hidden", "loaded"), events.names)
        assertTrue(ad.isAdReady())
    }

    @Test
    fun aShowBeforeLoadOrUnconfirmedInTimeFailsTheDisplay() = StandInSdk().use {
        val events = Events()
        val ad = CloudX.createInterstitial("interstitial-1").apply { listener = events }
        // Drains pending main-looper tasks before show is called on an ad that was never loaded.
        shadowOf(Looper.getMainLooper()).idle()
        ad.show(host)
        StandInSdk.runUntil { events.names.isNotEmpty() }
        // A show with nothing loaded fails with AD_NOT_READY, and no presentation Activity is
        // needed for that.
        assertEquals(listOf("displayFailed:AD_NOT_READY"), events.names)

        // Shown, but the presentation never confirms the display.
        events.names.clear()
        ad.load()
        StandInSdk.runUntil { events.names.isNotEmpty() }
        ad.show(host)
        // No presentation Activity is built here, so the display is never confirmed. After 31
        // seconds of main-looper time the test expects ADAPTER_DISPLAY_FAILED and an ad that is no
        // longer ready.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        StandInSdk.runUntil { events.names.size > 1 }
        assertEquals(listOf("loaded", "displayFailed:ADAPTER_DISPLAY_FAILED"), events.names)
        assertFalse(ad.isAdReady())
    }

    @Test
    fun anAdPastItsBidLifetimeIsNotShownAndTheNextLoadRunsANewAuction() = StandInSdk().use { sdk ->
        val events = Events()
        val ad = CloudX.createInterstitial("interstitial-1").apply { listener = events }
        ad.load()
        StandInSdk.runUntil { events.names.isNotEmpty() }
        // Advances 51 minutes of looper time, after which the test expects the loaded bid to be
        // past its lifetime and isAdReady to be false.
        ShadowLooper.idleMainLooper(51, TimeUnit.MINUTES)
        assertFalse(ad.isAdReady())

        ad.show(host)
        StandInSdk.runUntil { events.names.size > 1 }
        ad.load()
        StandInSdk.runUntil { events.names.size > 2 }
        assertEquals(listOf("loaded", "displayFailed:ADAPTER_AD_EXPIRED", "loaded"), events.names)
        // Two auctions: the expired ad was not reused, so the second load asked the server again.
        assertEquals(2, sdk.server.requestsTo("/auction").size)
    }

    @Test
    fun anImpressionPreloadsTheNextAdUnlessThePublisherTargetsTheAd() = StandInSdk().use { sdk ->
        val auctions = { sdk.server.requestsTo("/auction").size }
        val targeted = Events()
        val targetedAd = CloudX.createInterstitial("interstitial-1").apply {
            listener = targeted
            // The extra parameter marks this ad as publisher-targeted, which this test expects to
            // suppress the preload after its impression.
            setExtraParameter("level", 3)
        }
        close(loadAndPresent(targetedAd, targeted).getChildAt(1), targeted)
        // runUntil with a 1_000 limit returns false when the condition never holds, so this
        // asserts no second auction started within that wait.
        assertFalse(StandInSdk.runUntil(1_000) { auctions() > 1 })

        val events = Events()
        val ad = CloudX.createInterstitial("interstitial-1").apply { listener = events }
        close(loadAndPresent(ad, events).getChildAt(1), events)
        // Three auctions: the targeted load, this ad's load, and the preload started by this ad's
        // impression.
        assertTrue(StandInSdk.runUntil { auctions() == 3 })

        // The preloaded ad serves the next load without an auction.
        ad.load()
        StandInSdk.runUntil { events.names.size > 3 }
        assertEquals(listOf("loaded", "displayed", "hidden", "loaded"), events.names)
        assertTrue(ad.isAdReady())
        // Still three, so the last load was served by the preloaded ad.
        assertEquals(3, auctions())
    }

    /**
     * A minimal main-frame GET with a user gesture and no headers, the shape
     * shouldOverrideUrlLoading takes.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}

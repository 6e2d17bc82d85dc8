/*
 * Checks banner and MREC views end to end against StandInSdk's server. Each test counts /auction
 * requests to see how many fills were fetched. Creatives are inspected and driven inside their
 * WebViews through ShadowBrowser helpers, which tap links, post bridge messages and call the
 * JavaScript interfaces. Idling the main looper advances time so refresh timers run. The tests
 * cover rendering, click, expand and collapse, VAST playback holding refresh, refresh only while
 * attached, load refusal during auto-refresh, failure codes, and reuse of a destroyed banner's
 * pending fill.
 */
package io.cloudx.sdk

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewRootImpl
import android.webkit.WebView
import io.cloudx.sdk.internal.renderer.CloudXFullscreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The window manager shows [this] activity's window, as a device does once it is resumed. */
fun <T : Activity> T.withWindowShown(): T = apply { (window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true) }

/**
 * Registers the ShadowBrowser shadows and instruments androidx.webkit, so Robolectric applies
 * those shadows to that package's classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowBrowser.Page::class, ShadowBrowser.Features::class, ShadowBrowser.Messages::class],
    instrumentedPackages = ["androidx.webkit"],
)
class CloudXBannerTest {

    /** What a listener heard, in order; [onLoaded] runs on each load. */
    class Events(private val onLoaded: () -> Unit = {}) : CloudXAdViewListener {
        // Entries are kept in callback order, and several assertions compare the full list.
        val log = mutableListOf<String>()
        override fun onAdLoaded(cloudXAd: CloudXAd) {
            log += "loaded"
            // The hook runs after "loaded" is logged. The last test uses it to destroy a banner
            // from inside its own load callback.
            onLoaded()
        }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { log += "failed:${cloudXError.code}" }
        override fun onAdClicked(cloudXAd: CloudXAd) { log += "clicked" }
        override fun onAdExpanded(cloudXAd: CloudXAd) { log += "expanded" }
        override fun onAdCollapsed(cloudXAd: CloudXAd) { log += "collapsed" }
    }

    private val application = RuntimeEnvironment.getApplication()
    /**
     * The activity's window is marked visible. Tests that attach a view to it rely on the view
     * counting as shown.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get().withWindowShown()

    /**
     * The listener is set before the view enters the window.
     */
    private fun CloudXAdView.shownWith(events: Events) = apply {
        listener = events
        activity.setContentView(this)
    }

    /**
     * Counts the /auction requests the server has received so far.
     */
    private fun StandInSdk.auctions() = server.requestsTo("/auction").size

    /**
     * Advances the main looper clock, running delayed tasks such as refresh timers that fall due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aBannerShowsTheAuctionsCreativeAndReportsClickExpandAndCollapse() = StandInSdk().use { sdk ->
        val events = Events()
        val banner = CloudX.createBanner(activity, "banner-1").shownWith(events)
        // The banner loads, once shown, without an explicit load(). Exactly one child, the
        // creative WebView, is expected.
        assertTrue(StandInSdk.runUntil { events.log == listOf("loaded") && banner.childCount == 1 })
        val creative = banner.getChildAt(0) as WebView
        // Confirms that the auction's creative markup reached the WebView.
        assertTrue(shadowOf(creative).lastLoadDataWithBaseURL.data.contains("Stand-in banner ad"))
        assertEquals(1, sdk.auctions())

        // The user taps the ad's link: it opens outside the app.
        val clickUrl = "${sdk.server.baseUrl}/click/banner-1"
        ShadowBrowser.tapLink(creative, clickUrl)
        // The tap starts an activity whose data is the click URL.
        assertEquals(Uri.parse(clickUrl), shadowOf(application).nextStartedActivity.data)
        assertTrue(StandInSdk.runUntil { "clicked" in events.log })

        // mraid.expand() shows the creative full screen until mraid.close() puts it back.
        ShadowBrowser.postMessage(creative, "CloudXMRAIDBridge", """{"command":"expand"}""")
        assertTrue(StandInSdk.runUntil { "expanded" in events.log })
        // The expand starts CloudXFullscreenActivity, which is built from the started intent. Its
        // decor view becoming the creative's root view shows the same WebView moved into it.
        val expanded = Robolectric.buildActivity(CloudXFullscreenActivity::class.java, shadowOf(application).nextStartedActivity).setup().get()
        assertSame(expanded.window.decorView, creative.rootView)
        ShadowBrowser.postMessage(creative, "CloudXMRAIDBridge", """{"command":"close"}""")
        assertTrue(StandInSdk.runUntil { "collapsed" in events.log })
        // After close, the WebView is back in the banner and the full-screen activity is
        // finishing.
        assertSame(banner, creative.parent)
        assertTrue(expanded.isFinishing)
        assertEquals(listOf("loaded", "clicked", "expanded", "collapsed"), events.log)

        banner.destroy()
        // The creative is removed after destroy(), and the test waits for that.
        assertTrue(StandInSdk.runUntil { banner.childCount == 0 })
    }

    @Test
    fun aVastMrecPlaysInlineAndHoldsRefreshUntilTheVideoEnds() = StandInSdk().use { sdk ->
        val events = Events()
        val mrec = CloudX.createMREC(activity, "mrec-vast-1").shownWith(events)
        assertTrue(StandInSdk.runUntil { events.log == listOf("loaded") && mrec.childCount == 1 })
        val player = mrec.getChildAt(0) as WebView
        assertTrue(shadowOf(player).lastLoadDataWithBaseURL.data.contains("<video"))
        // A request to the VAST impression path shows the impression was reported once the video
        // started.
        assertTrue(StandInSdk.runUntil { sdk.server.requestsTo("/vast/impression/mrec-vast-1").isNotEmpty() })

        // A tap on the video opens its click-through.
        ShadowBrowser.callInterface(player, "CloudXVastPlayer", "onEvent", "click")
        assertTrue(StandInSdk.runUntil { "clicked" in events.log })
        assertEquals(Uri.parse("${sdk.server.baseUrl}/click/mrec-vast-1"), shadowOf(application).nextStartedActivity.data)

        // No refresh while the video plays; one refresh time after it ends.
        idleFor(60)
        assertEquals(1, sdk.auctions())
        // The first auction is still the only one after 60 s. After "complete", 30 s is enough for
        // exactly one refresh, giving a second loaded entry and a second auction.
        ShadowBrowser.callInterface(player, "CloudXVastPlayer", "onEvent", "complete")
        idleFor(30)
        assertTrue(StandInSdk.runUntil { events.log.count { it == "loaded" } == 2 })
        assertEquals(2, sdk.auctions())
        mrec.destroy()
    }

    @Test
    fun autoRefreshRunsOnlyWhileTheBannerIsShownAndALoadNeedsItStopped() = StandInSdk().use { sdk ->
        val events = Events()
        // The banner loads without being attached to a window.
        val banner = CloudX.createBanner(activity, "banner-1").apply { listener = events }
        assertTrue(StandInSdk.runUntil { events.log.isNotEmpty() })
        assertEquals(listOf("loaded"), events.log)

        // Not in a window: the refresh time does not run.
        idleFor(60)
        assertEquals(1, sdk.auctions())
        // Once it is attached, 30 s brings the first refresh.
        activity.setContentView(banner)
        idleFor(30)
        assertTrue(StandInSdk.runUntil { events.log.size == 2 })
        assertEquals(2, sdk.auctions())

        // load() is refused while auto-refresh runs; once it is stopped, load() loads and no refresh follows.
        banner.load()
        banner.stopAutoRefresh()
        // Only the load() after stopAutoRefresh counts. The first load() is refused, and the 60 s
        // that follow bring no refresh, leaving three auctions.
        banner.load()
        assertTrue(StandInSdk.runUntil { events.log.size == 3 })
        idleFor(60)
        assertEquals(listOf("loaded", "loaded", "loaded"), events.log)
        assertEquals(3, sdk.auctions())
        banner.destroy()
    }

    @Test
    fun aLoadBeforeInitializeAndAnUnknownAdUnitReportLoadFailures() {
        val early = Events()
        // No StandInSdk is running yet, so the load fails with NOT_INITIALIZED.
        val banner = CloudX.createBanner(activity, "banner-1").apply { listener = early }
        banner.load()
        assertTrue(StandInSdk.runUntil { early.log.isNotEmpty() })
        assertEquals(listOf("failed:NOT_INITIALIZED"), early.log)
        banner.destroy()

        StandInSdk().use { sdk ->
            val events = Events()
            // An unknown ad unit fails with INVALID_AD_UNIT before any auction is sent.
            CloudX.createMREC(activity, "no-such-unit").apply { listener = events }.load()
            assertTrue(StandInSdk.runUntil { events.log.isNotEmpty() })
            assertEquals(listOf("failed:INVALID_AD_UNIT"), events.log)
            assertEquals(0, sdk.auctions())
        }
    }

    @Test
    fun theStillLoadingFillOfADestroyedBannerIsAdoptedByTheNextOneWithoutAnAuction() = StandInSdk().use { sdk ->
        val first = CloudX.createBanner(activity, "banner-kept-1")
        // The banner is destroyed inside the second loaded callback, which is the one that follows
        // the second auction.
        val firstEvents = Events(onLoaded = { if (sdk.auctions() == 2) first.destroy() })
        first.shownWith(firstEvents)
        assertTrue(StandInSdk.runUntil { firstEvents.log.size == 1 })
        // A manual load fills, and the banner goes away before the creative is in.
        first.stopAutoRefresh()
        first.load()
        assertTrue(StandInSdk.runUntil { firstEvents.log.size == 2 })

        val events = Events()
        // The next banner for the same unit shows a fill without a new auction; its first fill is
        // the one the destroyed banner left.
        val next = CloudX.createBanner(activity, "banner-kept-1").shownWith(events)
        assertTrue(StandInSdk.runUntil { events.log.size == 1 && next.childCount == 1 })
        val own = next.getChildAt(0)
        next.stopAutoRefresh()
        next.load()
        // The manual load must swap in a different child view.
        assertTrue(StandInSdk.runUntil { events.log.size == 2 && next.childCount == 1 && next.getChildAt(0) !== own })
        // Two auctions came from the first banner and one from this manual load, so adopting the
        // fill cost no auction.
        assertEquals(3, sdk.auctions())
        next.destroy()
    }
}

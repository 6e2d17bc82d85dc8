/*
 * Exercises the ad-view bridge that an engine calls by ad unit id. It creates a banner and an MREC
 * over an activity, then shows, hides, reloads and destroys them, checking the layout, visibility,
 * load events and auction count after each step. Listener callbacks land in Events logs, and
 * StandInSdk.runUntil waits until a log condition holds. Auctions are counted from the requests
 * that sdk.server received, filtered by ad unit id.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXBannerTest.Events
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.ShadowBrowser
import io.cloudx.sdk.StandInSdk
import io.cloudx.sdk.withWindowShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowBrowser.Page::class, ShadowBrowser.Features::class, ShadowBrowser.Messages::class],
    instrumentedPackages = ["androidx.webkit"],
)
class CloudXJniAdViewBridgeTest {

    /**
     * Revenue callbacks are ignored, since the test checks only load events and auctions.
     */
    private val revenue = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {}
    }

    /** The ad views the bridges placed over [activity]'s content. */
    private fun adViews(activity: Activity): List<CloudXAdView> {
        // Looks two levels down: first the content's ViewGroup children, then their children,
        // keeping the CloudXAdView ones in child order.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<ViewGroup>()
            .flatMap { root -> (0 until root.childCount).map { root.getChildAt(it) } }
            .filterIsInstance<CloudXAdView>()
    }

    @Test
    fun theEnginePlacesABannerAndAnMrecShowsHidesReloadsAndDestroysThem() = StandInSdk().use { sdk ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get().withWindowShown()
        val bannerEvents = Events()
        val mrecEvents = Events()
        // The id is matched with its quotes, as a JSON string value, so "banner-1" would not also
        // count requests for an id such as "banner-10".
        fun auctions(adUnitId: String) = sdk.server.requestsTo("/auction").count { "\"$adUnitId\"" in it.body }

        // An unknown position places the banner bottom-center; the MREC stands on the left edge.
        CloudXJniAdViewBridge.banner.createHorizontalAdView(activity, "banner-1", "middle_of_nowhere", bannerEvents, revenue)
        CloudXJniAdViewBridge.mrec.createVerticalAdView(activity, "mrec-1", "left", mrecEvents, revenue)
        assertTrue(StandInSdk.runUntil { bannerEvents.log == listOf("loaded") && mrecEvents.log == listOf("loaded") })
        // The destructuring relies on child order: the banner's view was placed first, then the
        // MREC's.
        val (banner, mrec) = adViews(activity)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(Gravity.LEFT or Gravity.CENTER_VERTICAL, (mrec.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(90f, mrec.rotation)
        // Creating the view loads the ad but leaves it hidden until show is called.
        assertEquals(View.GONE, banner.visibility)

        CloudXJniAdViewBridge.banner.show("banner-1")
        assertEquals(View.VISIBLE, banner.visibility)
        // Once shown, the banner holds exactly one child view.
        assertEquals(1, banner.childCount)

        // A load is refused while auto-refresh runs; stopped, the banner reloads.
        CloudXJniAdViewBridge.banner.load("banner-1")
        CloudXJniAdViewBridge.banner.stopAutoRefresh("banner-1")
        CloudXJniAdViewBridge.banner.load("banner-1")
        assertTrue(StandInSdk.runUntil { bannerEvents.log.size == 2 })
        // There are two auctions: one at creation and one from the load after stopAutoRefresh. The
        // refused load adds neither an event nor an auction.
        assertEquals(2, auctions("banner-1"))

        CloudXJniAdViewBridge.banner.hide("banner-1")
        assertEquals(View.GONE, banner.visibility)

        CloudXJniAdViewBridge.banner.destroy("banner-1")
        CloudXJniAdViewBridge.mrec.destroy("mrec-1")
        // After destroy, neither ad view is left under the content, so the two-level search finds
        // none.
        assertEquals(emptyList<CloudXAdView>(), adViews(activity))
        // Hide and destroy add no further events to the log.
        assertEquals(listOf("loaded", "loaded"), bannerEvents.log)
        // The MREC made only its creation auction, since nothing else asked it to load.
        assertEquals(1, auctions("mrec-1"))
    }
}

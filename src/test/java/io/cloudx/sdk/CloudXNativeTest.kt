/*
 * Tests native ads: loading into a CloudXNativeAdView or with no view, rendering into a view
 * later, expiry, no fill, and a native bid filling an MREC slot. The Events recorder implements
 * both the native listener and the revenue listener. It keeps the callback order plus the last
 * view, ad and error, which the tests use to call render and to check error codes. Server effects
 * are checked through requestsTo, and the first test also inspects the auction request body the
 * SDK built. Each loader is destroyed at the end of its test.
 */
package io.cloudx.sdk

import adserver.StandInAdServer
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.cloudx.sdk.StandInSdk.Companion.runUntil
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudXNativeTest {

    /**
     * Records callbacks in order. adView stays null when the ad was loaded without a view.
     */
    private class Events : CloudXNativeAdListener, CloudXAdRevenueListener {
        val seen = mutableListOf<String>()
        var adView: CloudXNativeAdView? = null
        var ad: CloudXAd? = null
        var error: CloudXError? = null
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
            seen += "loaded"; this.adView = adView; this.ad = ad
        }
        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { seen += "failed"; this.error = error }
        override fun onNativeAdClicked(ad: CloudXAd) { seen += "clicked" }
        override fun onNativeAdClosed(ad: CloudXAd) { seen += "closed" }
        override fun onNativeAdExpired(ad: CloudXAd) { seen += "expired" }
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) { seen += "revenue" }
    }

    /**
     * Wires one recorder as both the native listener and the revenue listener.
     */
    private fun loader(adUnitId: String, events: Events) = CloudX.createNativeAdLoader(adUnitId).apply {
        nativeAdListener = events
        revenueListener = events
    }

    @Test
    fun aNativeAdLoadsFromTheStandInRendersIntoItsViewAndReportsImpressionAndClick() = StandInSdk().use { sdk ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Built with the mrec binders. The auction body later shows that this load asked for the
        // medium template.
        val view = CloudXNativeAdView(activity, NativeInAdViewBinders.mrec())
        // Attached to the Activity's content so the ad can be on screen, which the impression
        // check further down relies on.
        activity.setContentView(view)
        val events = Events()
        val loader = loader("native-1", events)
        // Sent to the server under localExtraParameters, as asserted at the end of the test.
        loader.setExtraParameter("level", 3)

        loader.loadAd(view)

        assertTrue(runUntil { events.seen.isNotEmpty() })
        assertEquals("loaded", events.seen.first())
        assertSame(view, events.adView)
        assertEquals("Stand-in native ad", view.titleView!!.text.toString())
        assertEquals("Served by the stand-in ad server", view.bodyView!!.text.toString())
        assertEquals("Open", (view.callToActionView as TextView).text.toString())
        // The markup has no icon: its view is hidden.
        assertEquals(View.GONE, view.iconView!!.visibility)
        val media = view.mediaContentViewGroup!!.getChildAt(0) as ImageView
        // The media image is fetched asynchronously from the server's /media path, so the drawable
        // is polled rather than read at once.
        assertTrue(runUntil { media.drawable != null })
        assertEquals(1, sdk.server.requestsTo("/media/native-1.png").size)

        // Shown on screen: the impression is reported to the server and its revenue to the listener.
        assertTrue(runUntil { "revenue" in events.seen && sdk.server.requestsTo("/events/impression").isNotEmpty() })

        // Clicking the call-to-action reports a click and opens the click URL in another Activity.
        view.callToActionView!!.performClick()
        assertTrue(runUntil { "clicked" in events.seen && sdk.server.requestsTo("/events/click").isNotEmpty() })
        assertEquals("${sdk.server.baseUrl}/click/native-1", shadowOf(activity.application).nextStartedActivity.dataString)

        // The bid request the code built for this load.
        val auction = sdk.server.requestsTo("/auction").single()
        // The app key travels as a bearer token in the authorization header.
        assertEquals("Bearer ${StandInAdServer.APP_KEY}", auction.headers["authorization"])
        val body = JSONObject(auction.body)
        assertEquals("cfg-standin-1", body.getString("configPayload"))
        val load = body.getJSONObject("load")
        assertEquals("native-1", load.getString("adUnitId"))
        assertEquals("native", load.getString("format"))
        assertEquals("medium", load.getJSONObject("nativeRequirements").getString("template"))
        assertEquals(3, load.getJSONObject("localExtraParameters").getInt("level"))
        loader.destroy()
    }

    @Test
    fun anAdLoadedWithoutAViewRendersLaterAndExpiresWithItsBid() = StandInSdk().use {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = Events()
        val loader = loader("native-1", events)

        loader.loadAd()
        assertTrue(runUntil { events.seen.isNotEmpty() })
        assertEquals(listOf("loaded"), events.seen)
        // A load without a view passes a null view to the callback; the returned ad is then
        // rendered into a view on demand.
        assertNull(events.adView)

        val view = CloudXNativeAdView(activity, NativeInAdViewBinders.mrec())
        loader.render(view, events.ad!!)
        assertEquals("Stand-in native ad", view.titleView!!.text.toString())

        // Never shown: the ad expires when its bid does.
        ShadowLooper.idleMainLooper(DEFAULT_BID_TTL.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        assertTrue(runUntil { "expired" in events.seen })
        loader.destroy()
    }

    @Test
    fun aLoadWithoutFillReportsAnError() = StandInSdk().use { sdk ->
        val events = Events()
        val loader = loader("native-nobid", events)

        loader.loadAd()

        assertTrue(runUntil { events.seen.isNotEmpty() })
        // Only failed is recorded, and there is exactly one auction, so no fill brings no retry.
        assertEquals(listOf("failed"), events.seen)
        assertEquals(CloudXErrorCode.NO_FILL, events.error!!.code)
        assertEquals(1, sdk.server.requestsTo("/auction").size)
        loader.destroy()
    }

    @Test
    fun aNativeBidInAnMrecSlotRendersAsANativeAdView() = StandInSdk().use {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // mrec-native is an MREC unit answered with a native bid, so the MREC view hosts a
        // CloudXNativeAdView somewhere in its tree.
        val mrec = CloudX.createMREC(activity, "mrec-native")
        val loaded = mutableListOf<CloudXAd>()
        mrec.listener = object : CloudXAdViewListener {
            override fun onAdLoaded(cloudXAd: CloudXAd) { loaded += cloudXAd }
            override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) = Unit
            override fun onAdClicked(cloudXAd: CloudXAd) = Unit
            override fun onAdExpanded(cloudXAd: CloudXAd) = Unit
            override fun onAdCollapsed(cloudXAd: CloudXAd) = Unit
        }
        activity.setContentView(mrec)

        mrec.load()

        assertTrue(runUntil { loaded.isNotEmpty() })
        val nativeView = findNativeView(mrec)!!
        assertEquals("Stand-in native ad", nativeView.titleView!!.text.toString())
        assertEquals("Open", (nativeView.callToActionView as TextView).text.toString())
        mrec.destroy()
    }

    /**
     * Depth-first search that returns the first CloudXNativeAdView found, or null if the tree has
     * none.
     */
    private fun findNativeView(view: View): CloudXNativeAdView? = when (view) {
        is CloudXNativeAdView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findNativeView(view.getChildAt(it)) }
        else -> null
    }
}

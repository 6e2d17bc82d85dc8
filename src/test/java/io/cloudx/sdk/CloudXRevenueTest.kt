/*
 * Checks the two paths revenue takes out of the SDK, each inside a StandInSdk that initializes
 * against a local server and tears down on close. A shown native ad's revenue event reaches the
 * loader's own listener and a globally added listener, and it is also logged with its ad unit and
 * platform. Revenue data the app reports is validated synchronously and then posted to the
 * server's ad-revenue events endpoint.
 */
package io.cloudx.sdk

import android.app.Activity
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CloudXRevenueTest {

    /**
     * Collects every CloudXAd it receives, in arrival order, so the assertions can check both the
     * count and the fields.
     */
    private class Recorder : CloudXAdRevenueListener {
        val ads = mutableListOf<CloudXAd>()
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            ads += cloudXAd
        }
    }

    @Test
    fun aShownAdsRevenueReachesItsListenerAGlobalListenerAndSingular() = StandInSdk().use {
        val perAd = Recorder()
        val global = Recorder()
        // The global listener is added before loading and removed in finally, so a failed
        // assertion cannot leave it registered on the CloudX singleton for later tests.
        CloudX.addAdRevenueListener(global)
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val view = CloudXNativeAdView(activity, NativeInAdViewBinders.mrec())
            activity.setContentView(view)
            val loader = CloudX.createNativeAdLoader("native-1")
            loader.revenueListener = perAd
            loader.loadAd(view)

            // Waits only on the global listener; the per-ad assertion that follows expects the
            // loader's own listener to have been called by then.
            assertTrue(StandInSdk.runUntil { global.ads.isNotEmpty() })
            assertEquals(listOf("native-1"), perAd.ads.map { it.adUnitId })
            assertEquals("cloudx", global.ads.single().networkName)
            // The stand-in config runs in test mode: listeners see no revenue.
            assertEquals(0.0, global.ads.single().revenue, 0.0)
            val singular = ShadowLog.getLogsForTag("Singular").map { it.msg }
            assertTrue(singular.toString(), singular.any { "ad_unit_id=native-1" in it && "ad_platform=CloudX" in it })
        } finally {
            CloudX.removeAdRevenueListener(global)
        }
    }

    @Test
    fun reportedRevenueReachesTheServer() = StandInSdk().use { sdk ->
        val data = CloudXRevenueData(
            platform = CloudXRevenueData.Platform("LevelPlay"),
            revenue = 0.0021,
            currencyCode = "USD",
            precision = CloudXRevenueData.Precision.EXACT,
            adFormat = "interstitial",
            networkName = "unity",
        )
        assertTrue(CloudX.reportRevenueData(data))
        // A platform name made only of whitespace is refused at once with false, so the first
        // report is the only one that reaches the endpoint, as single() below expects.
        assertFalse(CloudX.reportRevenueData(data.copy(platform = CloudXRevenueData.Platform(" "))))

        assertTrue(StandInSdk.runUntil { sdk.server.requestsTo("/events/adrevenue").isNotEmpty() })
        // The body is a JSON array of events; the adRevenue object of the first element carries
        // the reported fields.
        val adRevenue = JSONArray(sdk.server.requestsTo("/events/adrevenue").single().body).getJSONObject(0).getJSONObject("adRevenue")
        assertEquals("LevelPlay", adRevenue.getString("platform"))
        assertEquals(0.0021, adRevenue.getDouble("revenue"), 0.0)
        assertEquals("EXACT", adRevenue.getString("precision"))
        assertEquals("interstitial", adRevenue.getString("adFormat"))
    }
}

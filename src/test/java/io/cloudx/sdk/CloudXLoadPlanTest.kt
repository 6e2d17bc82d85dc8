/*
 * Exercises how the SDK turns a server load plan into a choice of ad. It covers grouped bids sent
 * to an arbiter, a waterfall of groups tried in order, and a post-bid step whose floor is the
 * standard winner's revenue. Each test loads interstitials for ad unit IDs whose plans
 * StandInAdServer defines, and the helper load collects the single outcome of one load. Results
 * are checked through the winning ad's mediator name, mediator ad unit ID and revenue, and through
 * which requests reached the server.
 */
package io.cloudx.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBrowser.Page::class])
class CloudXLoadPlanTest {

    /** What the listener got for one interstitial load: the ad, or the error. */
    private class Loaded(val ad: CloudXAd?, val error: CloudXError?)

    /**
     * Returns after the first callback of either kind. The field for the outcome that did not
     * happen stays null.
     */
    private fun load(adUnitId: String): Loaded {
        var ad: CloudXAd? = null
        var error: CloudXError? = null
        CloudX.createInterstitial(adUnitId).apply {
            listener = object : CloudXInterstitialListener {
                override fun onAdLoaded(cloudXAd: CloudXAd) { ad = cloudXAd }
                override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { error = cloudXError }
                override fun onAdDisplayed(cloudXAd: CloudXAd) = Unit
                override fun onAdDisplayFailed(failedAd: CloudXAd, error: CloudXError) = Unit
                override fun onAdHidden(cloudXAd: CloudXAd) = Unit
                override fun onAdClicked(cloudXAd: CloudXAd) = Unit
            }
            load()
        }
        StandInSdk.runUntil { ad != null || error != null }
        return Loaded(ad, error)
    }

    @Test
    fun aLoadPlanPicksTheGroupWinnerWithTheArbiterThenThePostBidBeatsIt() = StandInSdk().use { sdk ->
        val loaded = load("interstitial-plan")

        // The group's CloudX bid (0.0015) and mediator ad (0.002) go to the arbiter, which picks
        // the mediator's; its revenue is the floor the post-bid ad (0.003) beats.
        val arbiterBids = JSONObject(sdk.server.requestsTo("/arbiter").single().body).getJSONArray("bids")
        // Only the platform values are compared, as a set, so the order of bids in the arbiter
        // request does not matter.
        assertEquals(setOf("CLOUDX", "CUSTOM"), (0 until arbiterBids.length()).map { arbiterBids.getJSONObject(it).getString("platform") }.toSet())
        assertEquals("applovin", loaded.ad!!.mediatorName)
        assertEquals("al-postbid", loaded.ad.mediatorAdUnitId)
        assertEquals(0.003, loaded.ad.revenue, 1e-9)
    }

    @Test
    fun theWaterfallFallsThroughFailedGroupsAndReportsAMissingMediator() = StandInSdk().use { sdk ->
        // No fill from the first group; the CloudX group fills before the richer last group runs,
        // and a lone candidate needs no arbiter.
        assertEquals("cloudx", load("interstitial-waterfall").ad!!.mediatorName)
        // No arbiter request at all, because the CloudX group that filled had a single candidate.
        assertTrue(sdk.server.requestsTo("/arbiter").isEmpty())

        val missing = load("interstitial-missing").error!!
        assertEquals(CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR, missing.code)
        // The message is passed as the assertion text so a failure shows what was actually
        // reported.
        assertTrue(missing.message, missing.message.contains("absent"))
    }

    @Test
    fun thePostBidFloorIsTheStandardWinnersRevenue() = StandInSdk().use {
        // The post-bid ad (0.001) is under the CloudX winner's 0.0015, so the standard ad stays.
        assertEquals("cloudx", load("interstitial-postbid-retained").ad!!.mediatorName)
        // Without a standard winner it runs with no floor and fills.
        val alone = load("interstitial-postbid-alone").ad!!
        assertEquals("al-postbid", alone.mediatorAdUnitId)
        assertEquals(0.001, alone.revenue, 1e-9)
    }
}

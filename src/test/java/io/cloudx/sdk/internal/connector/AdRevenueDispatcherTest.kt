/*
 * Checks how AdRevenueDispatcher hands one paid ad to three kinds of receiver: the ad's own
 * listener, registered internal observers and global listeners. Each test registers the same set
 * of listeners, dispatches ads, and then reads which recorder heard which ad. The dispatcher is
 * process-wide, so clear() runs before and after every test to keep registrations and test mode
 * from leaking between tests.
 */
package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.AdNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRevenueDispatcherTest {

    /**
     * Keeps every ad it hears in arrival order, so the assertions can check which ads arrived and
     * how many. It is open so Observer can reuse the recording.
     */
    private open class Recorder : CloudXAdRevenueListener {
        val ads = mutableListOf<CloudXAd>()
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            ads += cloudXAd
        }
    }

    /**
     * Records the same way, but is also typed as an InternalAdRevenueObserver, which the
     * dispatcher treats apart from plain global listeners.
     */
    private class Observer : Recorder(), InternalAdRevenueObserver

    /**
     * Every ad built here has revenue 0.0015, so a test can tell a real revenue from a zeroed one.
     * Only the network name varies.
     */
    private fun ad(bidder: String) = object : CloudXAd {
        override val adUnitId = "interstitial-1"
        override val placement: String? = null
        override val networkName = bidder
        override val networkPlacement: String? = null
        override val revenue = 0.0015
        override val adFormat = CloudXAdFormat.INTERSTITIAL
    }

    private val perAd = Recorder()
    private val observer = Observer()
    private val global = Recorder()

    /** The dispatcher is process-wide: an initialized SDK leaves its test mode and listeners in it. */
    @Before
    @After
    fun clear() = AdRevenueDispatcher.clear()

    /**
     * Registers in a fixed order: the observer, then a throwing listener, then global. The
     * throwing listener sits between the others, so the assertions show that delivery goes on past
     * it. Each ad is dispatched with perAd as its own listener.
     */
    private fun dispatchAll(vararg ads: CloudXAd) {
        AdRevenueDispatcher.register(observer)
        // A throwing listener is skipped; the others still hear of the ad.
        AdRevenueDispatcher.register(object : CloudXAdRevenueListener {
            override fun onAdRevenuePaid(cloudXAd: CloudXAd) = throw IllegalStateException("listener bug")
        })
        AdRevenueDispatcher.register(global)
        // global is registered twice, yet the assertions expect one delivery per ad, so a
        // duplicate registration must not double the calls.
        AdRevenueDispatcher.register(global)
        ads.forEach { AdRevenueDispatcher.dispatch(it, perAd) }
    }

    @Test
    fun inTestModeEveryListenerSeesZeroRevenue() {
        AdRevenueDispatcher.setTestModeProvider { true }
        dispatchAll(ad("cloudx"))
        for (recorder in listOf(perAd, observer, global)) {
            // single() checks the value and also that each recorder got exactly one call, despite
            // the throwing listener and the duplicate registration.
            assertEquals(0.0, recorder.ads.single().revenue, 0.0)
            assertEquals("undefined", recorder.ads.single().revenuePrecision)
        }
    }

    @Test
    fun globalListenersSkipConnectorDisabledBiddersWhileTheAdsListenerAndObserversGetThem() {
        // Only the global listeners lose UnityAds ads. The match must ignore case, because both
        // "unityads" and "UnityAds" are dropped, while an empty name passes through.
        AdRevenueDispatcher.setConnectorDisabledBidders(setOf(AdNetwork.UnityAds))
        dispatchAll(ad("unityads"), ad("UnityAds"), ad("cloudx"), ad(""))
        assertEquals(listOf("unityads", "UnityAds", "cloudx", ""), perAd.ads.map { it.networkName })
        assertEquals(listOf("unityads", "UnityAds", "cloudx", ""), observer.ads.map { it.networkName })
        assertEquals(listOf("cloudx", ""), global.ads.map { it.networkName })
        // Outside test mode, global listeners get the revenue unchanged.
        assertEquals(0.0015, global.ads.first().revenue, 0.0)
    }
}

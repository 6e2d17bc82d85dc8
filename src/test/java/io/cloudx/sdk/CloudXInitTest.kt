/*
 * Checks SDK initialization against StandInAdServer: the config fetch, adapter start-up, error
 * codes for a refused key or an unreachable server, and how a refreshed config is applied during a
 * session. Each StandInSdk initializes when created and is torn down when its use block closes,
 * which the tests see as CloudX.isInitialized turning false afterward. Config state is read from
 * CXSdk.instance.sdkContext. Its configStore holds the launch config as initial and the live one
 * as current, together with a generation count that rises when a new config is applied.
 */
package io.cloudx.sdk

import adserver.StandInAdServer
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXInitTest {

    @Test
    fun initializeFetchesTheConfigInitializesTheAdaptersAndReportsTheAdUnits() {
        StandInSdk().use { sdk ->
            assertNull(sdk.error)
            assertTrue(
                sdk.configuration!!.adUnitConfigurations.keys.containsAll(
                    setOf("banner-1", "mrec-1", "interstitial-1", "rewarded-1", "app-open-1", "native-1"),
                ),
            )
            // The connection warm-up is a HEAD without a body; the config request is the one POST.
            assertEquals(1, sdk.server.requestsTo("/init").count { it.body.isNotEmpty() })
            // Every configured bidder's adapter was initialized.
            val sdkContext = CXSdk.instance.sdkContext!!
            val readiness = sdkContext.adapterReadiness
            // Every bidder named in the fetched config must have had its adapter started.
            assertTrue(sdkContext.config.bidders.keys.all(readiness::isStarted))
            assertTrue(readiness.isReady(AdNetwork.CloudX) && readiness.isReady(AdNetwork.UnityAds))
            assertTrue(CloudX.isInitialized)
        }
        assertFalse(CloudX.isInitialized)
    }

    @Test
    fun aRefusedAppKeyAndAnUnreachableServerAreReported() {
        StandInSdk(appKey = "unknown-key").use { sdk ->
            assertNull(sdk.configuration)
            assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, sdk.error!!.code)
        }
        // A server that is started and then stopped yields a base URL nothing listens on. That
        // must map to NETWORK_ERROR, unlike the client error a refused key gives.
        StandInSdk(server = StandInAdServer().start().apply { stop() }).use { sdk ->
            assertNull(sdk.configuration)
            assertEquals(CloudXErrorCode.NETWORK_ERROR, sdk.error!!.code)
        }
        assertFalse(CloudX.isInitialized)
    }

    @Test
    fun aLaterInitStartsFromTheCachedConfigAndAppliesTheRefreshedOneInSession() {
        val first = StandInAdServer().start().apply {
            configChanges = JSONObject().put("inSessionConfigApplyEnabled", true)
        }
        // This first session only runs so the config from the first server is cached; the next
        // session starts from it because of cachedConfig.
        StandInSdk(server = first).use { }
        val refreshed = StandInAdServer().start().apply {
            configChanges = JSONObject()
                .put("inSessionConfigApplyEnabled", true)
                .put("configRevision", JSONObject().put("v", 2).put("h", "standin-2"))
                .put("deviceConfig", JSONObject().put("test", false).put("cachedInitEnabled", true))
        }

        StandInSdk(server = refreshed, cachedConfig = true).use { sdk ->
            assertTrue(sdk.configuration!!.adUnitConfigurations.containsKey("banner-1"))
            val store = CXSdk.instance.sdkContext!!.configStore
            // Initialized from what the first server sent, then refreshed from the second.
            assertEquals("${first.baseUrl}/auction", store.initial.config.auctionEndpointUrl)
            // Generation 2 means the refreshed config from the second server has replaced the
            // cached one during the session.
            assertTrue(StandInSdk.runUntil { store.current.generation == 2 })
            // A hot field is live at once; a cold one keeps its launch value for the session.
            assertEquals("${refreshed.baseUrl}/auction", store.current.config.auctionEndpointUrl)
            assertTrue(store.current.config.deviceConfig.test)
        }
    }

    @Test
    fun aConfigChangedOnTheServerReachesTheSdkInAnAuctionAnswerAndIsApplied() {
        val server = StandInAdServer().start().apply {
            configChanges = JSONObject().put("inSessionConfigApplyEnabled", true)
        }
        StandInSdk(server = server).use {
            val store = CXSdk.instance.sdkContext!!.configStore
            server.configChanges = JSONObject()
                .put("inSessionConfigApplyEnabled", true)
                .put("configPayload", "cfg-standin-2")
                .put("configRevision", JSONObject().put("v", 2).put("h", "standin-2"))
            // A native load triggers an auction, and the answer to that auction carries the
            // changed config.
            CloudX.createNativeAdLoader("native-1").loadAd()

            assertTrue(StandInSdk.runUntil { store.current.generation == 2 })
            assertEquals("cfg-standin-2", store.current.config.configPayload)
            assertEquals(2L, store.current.revision!!.version)
        }
    }
}

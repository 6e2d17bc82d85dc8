/*
 * Checks the arbiter call with two custom bids that differ in price (0.002 and 0.004) and
 * precision. When the server answers, the result follows its choice, and one request carrying both
 * bids reaches /arbiter. When the server is stopped, the arbiter still completes and picks the
 * higher local price, with no request recorded.
 */
package io.cloudx.sdk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXArbiterTest {

    private val low = CloudXArbiterBid.custom("applovin", "network-a", 0.002, CloudXArbiterPrecision.EXACT, emptyMap())
    private val high = CloudXArbiterBid.custom("applovin", "network-b", 0.004, CloudXArbiterPrecision.ESTIMATED, emptyMap())

    /** Runs the arbiter over [low] and [high] through CloudX and waits for its result. */
    private fun arbiter(): CloudXArbiterResult {
        // The listener fills outcome. If runUntil gives up before completion, outcome!! throws.
        var outcome: CloudXArbiterResult? = null
        CloudX.arbiter(CloudXArbiterConfiguration.Builder(listOf(low, high)).build(), object : CloudXArbiterListener {
            override fun onCompleted(result: CloudXArbiterResult) {
                outcome = result
            }
        })
        StandInSdk.runUntil { outcome != null }
        return outcome!!
    }

    @Test
    fun theServersArbiterPicksTheWinner() = StandInSdk().use { sdk ->
        val result = arbiter()

        assertEquals(high.id, result.bidId)
        assertEquals("applovin", result.platformName)
        // The request body is parsed as JSON to check that both bids were sent.
        val request = JSONObject(sdk.server.requestsTo("/arbiter").single().body)
        assertEquals(2, request.getJSONArray("bids").length())
    }

    @Test
    fun whenTheServerFailsTheHighestLocalPriceWins() = StandInSdk().use { sdk ->
        sdk.server.stop()

        // The server is stopped before the call, so the local fallback decides: 0.004 beats 0.002,
        // and high wins.
        val result = arbiter()

        assertEquals(high.id, result.bidId)
        // The CUSTOM platform matches how both bids were built with CloudXArbiterBid.custom.
        assertEquals(CloudXArbiterPlatform.CUSTOM, result.platform)
        assertTrue(sdk.server.requestsTo("/arbiter").isEmpty())
    }
}

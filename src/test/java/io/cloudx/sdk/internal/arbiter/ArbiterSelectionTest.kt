/*
 * Covers the two ways an arbiter winner is chosen. highestPlaintextBid compares CloudX bids and
 * custom-platform bids by revenue, and prices a zero-revenue CloudX bid from its ad unit's
 * realized CPM in a RealizedPriceStore. executeArbiterRequest sends the request, here to a
 * MockWebServer on loopback, and parses the JSON answer into an ArbiterResponse, reading 204 as no
 * winner.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.highestPlaintextBid
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.realizedprice.RealizedPrice
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.util.CXResult
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArbiterSelectionTest {

    private fun cloudXBid(adUnitId: String, revenue: Double) = CloudXArbiterBid.cloudX(
        CloudXAdDto(CloudXAdFormat.INTERSTITIAL, adUnitId, null, "network", null, revenue),
        emptyMap(),
    )

    private fun customBid(revenue: Double) =
        CloudXArbiterBid.custom("applovin", "network", revenue, CloudXArbiterPrecision.EXACT, emptyMap())

    @Test
    fun localFallbackPicksTheHighestKnownPrice() {
        // A CloudX bid without revenue is priced by its ad unit's realized eCPM, per mille: 0.005.
        val store = RealizedPriceStore().apply { record("unit-b", RealizedPrice(cpm = 5.0, precision = "exact")) }
        val unpriced = cloudXBid("unit-b", 0.0)
        val low = customBid(0.004)
        val high = cloudXBid("unit-a", 0.006)

        // The priced 0.005 beats the custom bid's 0.004; in the next check, 0.006 beats both.
        assertSame(unpriced, listOf(low, unpriced).highestPlaintextBid(store))
        assertSame(high, listOf(low, unpriced, high).highestPlaintextBid(store))
        // With no store, the zero-revenue CloudX bid has no price and the custom bid at 0.0 does
        // not count, so no bid wins and the result is null.
        assertNull(listOf(unpriced, customBid(0.0)).highestPlaintextBid(null))
    }

    @Test
    fun serverAnswerNamesTheWinnerAnd204NamesNone() = runBlocking {
        val server = MockWebServer()
        // Port 0 lets the system pick a free port, which is read back through server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            // Responses are served in queue order: the first request gets the JSON winner, the
            // second gets the 204.
            server.enqueue(MockResponse().setBody("""{"platform":"custom","platformName":"applovin","bidId":"b-2","extras":{"k":"v"}}"""))
            server.enqueue(MockResponse().setResponseCode(204))
            val request = Request.Builder().url("http://127.0.0.1:${server.port}/arbiter").build()
            val client = OkHttpClient()

            // With no retries and a 5 s timeout, a bad response fails the test instead of being
            // retried.
            val chosen = executeArbiterRequest(client, request, RetryStrategy.None, 5_000) as CXResult.Success
            assertEquals(ArbiterResponse(CloudXArbiterPlatform.CUSTOM, "applovin", "b-2", mapOf("k" to "v")), chosen.value)

            val none = executeArbiterRequest(client, request, RetryStrategy.None, 5_000) as CXResult.Success
            assertEquals(CloudXArbiterPlatform.NONE, none.value.platform)
            assertNull(none.value.bidId)
        } finally {
            server.shutdown()
        }
    }
}

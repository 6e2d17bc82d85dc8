/*
 * Builds a real CXAdLoader and AuctionCoordinator for a native ad unit inside a StandInSdk. The
 * bid API's request is replaced by a lambda that returns whatever body the test sets, the adapter
 * factory creates scripted Wrappers, and the ad quality gate decides by bid id. Each run records
 * the bids tried and the wrappers created in shared lists, so the tests can read the walk's order,
 * timeouts, blocking and cleanup.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.StandInSdk
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The bid walk shared by every format: an auction response (through the SDK's synthetic-response
 * hook) parsed, its bids ordered by rank and loaded one by one.
 */
@RunWith(RobolectricTestRunner::class)
class CXAdLoaderBidWalkTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * tried gets each bid id as that bid's load starts; wrappers gets every wrapper createAdapter
     * makes, in creation order. Both lists accumulate across all bodies passed to one load call.
     */
    private val tried = mutableListOf<String>()
    private val wrappers = mutableListOf<Wrapper>()

    /** An adapter wrapper whose load ends as its bid's id says: `fail`, `hang`, anything else loads. */
    private inner class Wrapper(val context: BidContext, private val ad: CloudXAd) : AdWrapper {
        // Set by destroy, and read by the test to see which wrappers the loader released.
        var destroyed = false
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override var adQualityRequest: CloudXAdQualityRequest? = null
        override var adQualityRevoker: ((String) -> Unit)? = null
        override fun destroy() { destroyed = true }
        override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
            tried += context.bid.id
            return when {
                context.bid.id.startsWith("fail") -> CloudXErrorCode.ADAPTER_NO_FILL.toFailure("no ad")
                // awaitCancellation never returns on its own, so only the loader's 300 ms adapter
                // timeout ends a hang bid.
                context.bid.id.startsWith("hang") -> awaitCancellation()
                else -> CXResult.Success(ad)
            }
        }
    }

    /** Blocks the bids whose id starts with `blocked`. */
    private val gate = object : CloudXAdQualityGate {
        // Every other id is allowed, so a bid that loads and is not named blocked wins.
        override suspend fun evaluate(request: CloudXAdQualityRequest) =
            if (request.bidId.startsWith("blocked")) CloudXAdQualityVerdict.Blocked("flagged") else CloudXAdQualityVerdict.Allowed
    }

    /**
     * Every bid has price 1.0, so only ext.cloudx.rank sets the order. When exp is null the field
     * is left out and the bid keeps DEFAULT_BID_TTL, while exp 30 gives a 30-second effective TTL.
     */
    private fun bid(id: String, rank: Int, exp: Int? = null) = JSONObject()
        .put("id", id).put("price", 1.0).put("adm", "{}").put("mtype", 4).putOpt("exp", exp)
        .put("ext", JSONObject().put("cloudx", JSONObject().put("rank", rank).put("bidPayload", "payload-$id")))

    /**
     * Builds a one-auction response with one entry per seat; nbr is added only when given.
     */
    private fun response(vararg seats: Pair<String, List<JSONObject>>, nbr: Int? = null) = JSONObject()
        .put("id", "auction-1")
        .put("seatbid", JSONArray(seats.map { (seat, bids) -> JSONObject().put("seat", seat).put("bid", JSONArray(bids)) }))
        .putOpt("nbr", nbr)
        .toString()

    /** Runs a load of the native ad unit for each of [bodies] as the auction's answer. */
    private fun load(vararg bodies: String): List<CXResult<LoadedAd<out Wrapper>>> = StandInSdk().use {
        // The bid API lambda reads this variable, so each step of the map at the end sets the
        // auction's answer before that load runs.
        var body = ""
        // Reuses the trackers of the SDK that StandInSdk initialized; the cast throws if init did
        // not succeed.
        val sdkContext = (CXSdk.instance.initState.value as InitializationState.Initialized).sdkContext
        val events = sdkContext.eventTelemetryTracker
        val metrics = sdkContext.metricsTelemetryTracker
        val signals = BidSignalsProvider(
            sessionMetricsTracker = SessionMetricsTracker(),
            sdkBlockProvider = SDKBlockProvider(app, "test", null),
            adapterBidRequestExtrasCollector = AdapterBidRequestExtrasCollector(app, emptyMap(), AdapterReadinessRegistry(), emptyMap()),
            configPayloadTokenProvider = { "cfg" },
            deviceInfoProvider = DeviceInfoProvider.instance(app),
            advertisingIdProvider = AdvertisingIdProvider.instance(app),
        )
        // Each bid's adapter load is capped at 300 ms, and awaitAdapterInitConcluded returns at
        // once, so the walk starts without waiting.
        val loader = CXAdLoader(
            adUnitId = "native-1",
            adUnitName = "Native",
            auctionCoordinator = AuctionCoordinator(
                appKey = "key",
                adUnitId = "native-1",
                adUnitName = "Native",
                adType = AdType.Native,
                bidSignalsProvider = signals,
                bidApi = BidApi(app, { null }, events, { CXResult.Success(body) }),
                eventTelemetryTracker = events,
                metricsTelemetryTracker = metrics,
            ),
            adapterLoadTimeoutMillis = 300,
            eventTelemetryTracker = events,
            metricsTelemetryTracker = metrics,
            adType = AdType.Native,
            sessionMetricsTracker = SessionMetricsTracker(),
            createAdapter = { context ->
                val wrapper = Wrapper(context, context.toCloudXAd(CloudXAdFormat.NATIVE)).also { wrappers += it }
                LoadedAd(wrapper, context.toCloudXAd(CloudXAdFormat.NATIVE))
            },
            adQualityGateProvider = { gate },
            awaitAdapterInitConcluded = { AdapterInitOutcome(0, false) },
        )
        // Loads run one after another on the test thread, each blocking until the loader finishes
        // its walk for that body.
        bodies.map { body = it; runBlocking { loader.load(0L, null) } }
    }

    @Test
    fun bidsAreTriedInRankOrderUntilOneLoadsWithinItsBudgetAndPassesTheAdQualityGate() {
        // Ranks from both seats merge into one order. fail (rank 1) fails, hang (2) times out
        // after 300 ms, blocked (3) is tried but refused by the gate, and winner (4) loads and
        // passes, so spare (5) is never tried.
        val result = load(response(
            "cloudx" to listOf(bid("blocked", rank = 3), bid("fail", rank = 1)),
            "bidmachine" to listOf(bid("winner", rank = 4, exp = 30), bid("hang", rank = 2), bid("spare", rank = 5)),
        )).single()

        assertEquals(listOf("fail", "hang", "blocked", "winner"), tried)
        val winner = (result as CXResult.Success).value.wrapper
        assertEquals("winner", winner.context.bid.id)
        assertEquals(30.seconds, winner.context.bid.effectiveTtl)
        // The first wrapper belongs to the fail bid, which had no exp.
        assertEquals(DEFAULT_BID_TTL, wrappers.first().context.bid.effectiveTtl)
        // Every bid that failed, timed out or was blocked is released; the winner is not.
        assertEquals(listOf(true, true, true, false), wrappers.map { it.destroyed })
    }

    @Test
    fun anAuctionWithoutALoadableBidIsANoFill() {
        // Four auctions give four failures, in order: no bids with nbr 2, every bid failing or
        // blocked, a single hanging bid, and a body that is not JSON.
        val (noBids, allFailed, oneFailed, notABidResponse) = load(
            response("cloudx" to emptyList(), nbr = 2),
            response("cloudx" to listOf(bid("fail", 1), bid("blocked", 2))),
            response("cloudx" to listOf(bid("hang", 1))),
            "<html/>",
        ).map { (it as CXResult.Failure).error }

        assertEquals(CloudXErrorCode.NO_FILL, noBids.code)
        // The no-fill message ends with the server's nbr value.
        assertTrue(noBids.message!!.endsWith("nbr=2"))
        assertEquals(CloudXErrorCode.NO_FILL, allFailed.code)
        // A single bid's own error is kept.
        assertEquals(CloudXErrorCode.ADAPTER_LOAD_TIMEOUT, oneFailed.code)
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, notABidResponse.code)
    }
}

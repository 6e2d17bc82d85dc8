/*
 * Turns an auction response body into a BidResponse: jsonToBidResponse reads the top level,
 * toSeatBid maps each seat, toBid maps each bid with its ext.cloudx block, and toPlayerConfig and
 * toEndCard fill the video settings. Absent objects and arrays read as null or empty, but a
 * missing required field throws JSONException, which only jsonToBidResponse catches, so one
 * malformed bid fails the whole response. nonBidSummary condenses a parsed response's no-bid
 * reasons into one line.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses an auction response: an OpenRTB 2.6 bid response whose CloudX fields sit under
 * `ext.cloudx` (of the response and of each bid) and whose non-bids sit under `ext.seatnonbid`.
 *
 * A CloudX bid without a markup type the renderer knows is dropped and reported through
 * [tracker]; a body that is not a bid response fails with
 * [CloudXErrorCode.NETWORK_INVALID_RESPONSE].
 */
internal fun jsonToBidResponse(json: String, tracker: EventTelemetryTracker): CXResult<BidResponse> = try {
    val root = JSONObject(json)
    val ext = root.optJSONObject("ext")
    val cloudx = ext?.optJSONObject("cloudx")
    // Required fields are the response id, every seat name, and every bid id and price; a missing
    // seatbid or seatnonbid array just gives an empty list.
    BidResponse(
        auctionId = root.getString("id"),
        seatBids = root.optJSONArray("seatbid").objects().map { it.toSeatBid(tracker) },
        auctionPayload = cloudx?.optStringOrNull("auctionPayload").orEmpty(),
        arbiterAuctionPayload = cloudx?.optStringOrNull("arbiterAuctionPayload"),
        nbr = if (root.isNull("nbr")) null else root.getInt("nbr"),
        seatNonBids = ext?.optJSONArray("seatnonbid").objects().map { seat ->
            SeatNonBid(
                seat = seat.getString("seat"),
                statusCodes = seat.optJSONArray("nonbid").objects().map { it.optInt("statuscode") },
            )
        },
    ).toSuccess()
} catch (e: JSONException) {
    // The error goes to the tracker before the failure is returned, with the JSON message in both.
    tracker.trackError("Invalid bid response: ${e.message}", e.stackTraceToString())
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Invalid bid response: ${e.message}", e)
}

/**
 * One line on why an auction has no bids: the response's `nbr` and each seat's no-bid codes;
 * null when the response gives neither.
 */
internal fun nonBidSummary(response: BidResponse): String? {
    // For nbr 2 and one seat a with codes 101 and 102 the result is "nbr=2; non-bids: a=[101,
    // 102]"; several seats are joined with a comma.
    val parts = buildList {
        response.nbr?.let { add("nbr=$it") }
        if (response.seatNonBids.isNotEmpty()) {
            add("non-bids: " + response.seatNonBids.joinToString { "${it.seat}=${it.statusCodes}" })
        }
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString("; ")
}

private fun JSONObject.toSeatBid(tracker: EventTelemetryTracker): SeatBid {
    val seat = getString("seat")
    val network = seat.toAdNetwork()
    val bids = optJSONArray("bid").objects().mapNotNull { json ->
        val bid = json.toBid(seat, network)
        // The renderer needs a creative type for every CloudX bid; one it can't show never loads.
        if (network == AdNetwork.CloudX && bid.creativeType == null) {
            // Reported with no stack trace, and the seat's other bids still parse.
            tracker.trackError("Dropped CloudX bid ${bid.id}: no creative type for mtype ${bid.mtype}", null)
            null
        } else {
            bid
        }
    }
    return SeatBid(seat, bids)
}

private fun JSONObject.toBid(seat: String, network: AdNetwork): Bid {
    // A bid without ext.cloudx reads its CloudX fields from an empty object, so rank is 0,
    // bidPayload is empty and the other CloudX fields are null or empty.
    val cloudx = optJSONObject("ext")?.optJSONObject("cloudx") ?: JSONObject()
    // An absent or JSON-null mtype leaves both mtype and creativeType null, which drops the bid
    // when its seat is CloudX.
    val mtype = if (isNull("mtype")) null else OpenRtbMarkupType.of(getInt("mtype"))
    val adapterExtras = cloudx.optJSONObject("adapterExtras")?.toBundle() ?: Bundle()
    // A price of 2.5 gives a revenue of 0.0025. An exp of 300 gives a 300-second TTL; an absent,
    // zero or negative exp falls back to DEFAULT_BID_TTL. invalidWaterfallSelection is set only
    // for AdNetwork.AppLovinWaterfall bids whose adapter extras lack any of the three selection
    // keys or leave one blank.
    return Bid(
        id = getString("id"),
        adNetwork = network,
        networkNameRaw = seat,
        rank = cloudx.optInt("rank"),
        // OpenRTB prices are CPM; the SDK counts revenue per impression.
        revenue = getDouble("price") / 1000.0,
        adm = optStringOrNull("adm").orEmpty(),
        bidPayload = cloudx.optStringOrNull("bidPayload").orEmpty(),
        arbiterBidPayload = cloudx.optStringOrNull("arbiterBidPayload"),
        adapterExtras = adapterExtras,
        creativeType = mtype?.toCreativeType(),
        playerConfig = cloudx.optJSONObject("playerConfig")?.toPlayerConfig(),
        effectiveTtl = optLong("exp").takeIf { it > 0 }?.seconds ?: DEFAULT_BID_TTL,
        adomain = optJSONArray("adomain")?.let { array -> List(array.length()) { array.getString(it) } },
        mtype = mtype,
        networkPlacement = cloudx.optStringOrNull("networkPlacement"),
        creativeId = optStringOrNull("crid"),
        invalidWaterfallSelection = network == AdNetwork.AppLovinWaterfall &&
            WATERFALL_SELECTION_KEYS.any { adapterExtras.getString(it).isNullOrBlank() },
    )
}

/**
 * Audio maps to null, so a CloudX audio bid is always dropped in toSeatBid.
 */
private fun OpenRtbMarkupType.toCreativeType(): CreativeType? = when (this) {
    OpenRtbMarkupType.Banner -> CreativeType.HTML
    OpenRtbMarkupType.Video -> CreativeType.VAST
    OpenRtbMarkupType.Native -> CreativeType.NATIVE
    OpenRtbMarkupType.Audio -> null
}

/**
 * Absent delays read as 0 ms and an absent clickableVideo as false, while mutedByDefault stays
 * null, so an unset value stays distinct from false.
 */
private fun JSONObject.toPlayerConfig(): PlayerConfig = PlayerConfig(
    closeDelay = optLong("closeDelayMs").milliseconds,
    skipDelay = optLong("skipDelayMs").milliseconds,
    mutedByDefault = if (isNull("mutedByDefault")) null else getBoolean("mutedByDefault"),
    clickableVideo = optBoolean("clickableVideo"),
    ctaText = optStringOrNull("ctaText"),
    orientation = optStringOrNull("orientation"),
    decConfig = optJSONObject("decConfig")?.toEndCard(),
    cards = optJSONArray("cards").objects().map { it.toEndCard() },
)

private fun JSONObject.toEndCard(): DoubleEndCardConfig = DoubleEndCardConfig(
    appIconUrl = optStringOrNull("appIconUrl"),
    appName = optStringOrNull("appName"),
    ctaText = optStringOrNull("ctaText"),
    clickThrough = optStringOrNull("clickThrough"),
    impLink = optStringOrNull("impLink"),
    clickTracking = optStringOrNull("clickTracking"),
    skipEvent = optStringOrNull("skipEvent"),
)

/**
 * Only an absent or JSON-null field gives null; an empty string stays empty.
 */
private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * A null array reads as empty; an element that is not an object throws JSONException and fails the
 * parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else List(length()) { getJSONObject(it) }

/** The adapter extras an AppLovin Waterfall bid must carry to be matched to this request. */
private val WATERFALL_SELECTION_KEYS = listOf("cloudx_ad_unit_id", "format", "configRevision")

// Stand-in for the SDK's ad server (init/config, auction, arbiter, telemetry and revenue endpoints), which is
// not part of this project: a small HTTP server on 127.0.0.1 that answers from the request. The config it
// serves comes from standin-config.json beside this file, with every endpoint pointing back at this server.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StandInAdServer(
    /** App keys the server accepts; any other key is refused as unauthorized. */
    private val appKeys: Set<String> = setOf(APP_KEY),
) {
    /** A request the server received, body decompressed. */
    data class Received(val path: String, val headers: Map<String, String>, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val received = CopyOnWriteArrayList<Received>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** The URL the SDK's init server setting points at. */
    val initUrl: String
        get() = "$baseUrl/init"

    /** Requests received so far, oldest first. */
    val requests: List<Received>
        get() = received.toList()

    fun requestsTo(path: String): List<Received> = received.filter { it.path == path }

    /** Top-level fields laid over standin-config.json in the init answer: the publisher's config changed on the server. */
    @Volatile
    var configChanges = JSONObject()

    fun start(): StandInAdServer = apply {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val request = Received(
            path = exchange.requestURI.path,
            headers = exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.joinToString(",") },
            body = readBody(exchange),
        )
        received += request
        when {
            request.path == "/init" -> answerInit(exchange, request)
            request.path == "/auction" && noBidAsked(request) -> respond(exchange, 204, null)
            request.path == "/auction" -> answerAuction(exchange, request)
            request.path.startsWith("/media/") && request.path.endsWith(".png") -> answerImage(exchange)
            request.path == "/arbiter" -> answerArbiter(exchange, request)
            request.path == "/nefta/init" -> answerNeftaInit(exchange, request)
            else -> respond(exchange, 204, null)
        }
    }

    /** Nefta's session init: the user id the request carries, or a new one for a first session. */
    private fun answerNeftaInit(exchange: HttpExchange, request: Received) {
        val nuid = JSONObject(request.body).optString("nuid").ifBlank { java.util.UUID.randomUUID().toString() }
        respond(exchange, 200, JSONObject().put("nuid", nuid).toString())
    }

    /**
     * One CloudX bid for an ad unit of the config, with markup that fits its format: HTML for
     * banners, interstitials and app-open ads, VAST for rewarded, OpenRTB native for native and for
     * a banner or MREC ad unit whose id names native demand; no bid (204) for an unknown ad unit. An
     * ad unit's `markup` in the config ("vast") overrides it.
     */
    private fun answerAuction(exchange: HttpExchange, request: Received) {
        val bidRequest = JSONObject(request.body)
        val load = bidRequest.getJSONObject("load")
        val adUnitId = load.getString("adUnitId")
        val config = JSONObject(configTemplate())
        val adUnits = config.getJSONArray("adUnits")
        val known = (0 until adUnits.length()).any { adUnits.getJSONObject(it).getString("id") == adUnitId }
        if (!known) {
            respond(exchange, 204, null)
            return
        }
        val standIn = (0 until adUnits.length()).map { adUnits.getJSONObject(it) }
            .first { it.getString("id") == adUnitId }.optJSONObject("standIn")
        if (standIn != null) {
            answerNetworkAuction(exchange, bidRequest, adUnitId, standIn)
            return
        }
        val format = load.getString("format")
        val (mtype, adm) = when (markupKind(adUnits, adUnitId, format)) {
            "rewarded", "vast" -> 2 to vastMarkup(adUnitId)
            "native" -> 4 to nativeMarkup(adUnitId)
            else -> if ("native" in adUnitId) 4 to nativeMarkup(adUnitId) else 1 to htmlMarkup(adUnitId, format)
        }
        val bid = JSONObject()
            .put("id", "bid-$adUnitId")
            .put("price", BID_PRICE_CPM)
            .put("adm", adm)
            .put("crid", "creative-$adUnitId")
            .put("mtype", mtype)
            .put("ext", JSONObject().put("cloudx", JSONObject().put("rank", 1).put("bidPayload", "bid-payload-$adUnitId")))
        val response = JSONObject()
            .put("id", bidRequest.getString("id"))
            .put("seatbid", JSONArray().put(JSONObject().put("seat", "cloudx").put("bid", JSONArray().put(bid))))
            .put("ext", JSONObject().put("cloudx", JSONObject().put("auctionPayload", "auction-payload-${bidRequest.getString("id")}")
                .put("config", configEnvelope(bidRequest))))
        respond(exchange, 200, response.toString())
    }

    /** The markup kind an ad unit's bids carry: its `markup` in the config (e.g. "vast"), else its format's. */
    private fun markupKind(adUnits: JSONArray, adUnitId: String, format: String): String =
        (0 until adUnits.length()).map { adUnits.getJSONObject(it) }
            .first { it.getString("id") == adUnitId }
            .optString("markup", format)

    /** An ad unit whose id names `nobid` has no demand: its auction gets no bid. */
    private fun noBidAsked(request: Received): Boolean =
        "nobid" in JSONObject(request.body).getJSONObject("load").getString("adUnitId")

    /** The image a markup names: an 8x8 PNG in one colour. */
    private fun answerImage(exchange: HttpExchange) {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, 0x1565C0)
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /**
     * The arbiter's choice among the request's bids: the one with the highest revenue, named by its
     * id, with its platform and extras; no winner (204) when no bid has a revenue.
     */
    private fun answerArbiter(exchange: HttpExchange, request: Received) {
        val bids = JSONObject(request.body).getJSONArray("bids")
        val winner = (0 until bids.length()).map { bids.getJSONObject(it) }
            .filter { it.optDouble("revenue", 0.0) > 0.0 }
            .maxByOrNull { it.getDouble("revenue") }
        if (winner == null) {
            respond(exchange, 204, null)
            return
        }
        val response = JSONObject()
            .put("platform", winner.getString("platform"))
            .put("platformName", winner.getString("platformName"))
            .put("bidId", winner.getString("id"))
            .put("extras", winner.optJSONObject("extras") ?: JSONObject())
        respond(exchange, 200, response.toString())
    }

    private fun htmlMarkup(adUnitId: String, format: String): String =
        "<html><body style=\"margin:0;background:#1565C0\"><a id=\"cta\" href=\"$baseUrl/click/$adUnitId\" " +
            "style=\"color:#FFFFFF;font:16px sans-serif\">Stand-in $format ad</a></body></html>"

    private fun vastMarkup(adUnitId: String): String = """
        <VAST version="4.0"><Ad id="$adUnitId"><InLine><AdSystem>stand-in</AdSystem><AdTitle>Stand-in video</AdTitle>
        <Impression><![CDATA[$baseUrl/vast/impression/$adUnitId]]></Impression>
        <Creatives><Creative><Linear><Duration>00:00:05</Duration>
        <TrackingEvents><Tracking event="complete"><![CDATA[$baseUrl/vast/complete/$adUnitId]]></Tracking></TrackingEvents>
        <VideoClicks><ClickThrough><![CDATA[$baseUrl/click/$adUnitId]]></ClickThrough></VideoClicks>
        <MediaFiles><MediaFile delivery="progressive" type="video/mp4" width="640" height="360" bitrate="500">
        <![CDATA[$baseUrl/media/$adUnitId.mp4]]></MediaFile></MediaFiles>
        </Linear></Creative></Creatives></InLine></Ad></VAST>
    """.trimIndent()

    private fun nativeMarkup(adUnitId: String): String = JSONObject().put(
        "native",
        JSONObject()
            .put("assets", JSONArray()
                .put(JSONObject().put("id", 1).put("title", JSONObject().put("text", "Stand-in native ad")))
                .put(JSONObject().put("id", 2).put("data", JSONObject().put("type", 2).put("value", "Served by the stand-in ad server")))
                .put(JSONObject().put("id", 3).put("data", JSONObject().put("type", 12).put("value", "Open")))
                .put(JSONObject().put("id", 4).put("img", JSONObject().put("type", 3).put("url", "$baseUrl/media/$adUnitId.png"))))
            .put("link", JSONObject().put("url", "$baseUrl/click/$adUnitId")),
    ).toString()

    /**
     * A bid for an ad unit with a stand-in block, its seat naming the block's network, with the
     * adm and adapter extras that network's adapter expects. A Google waterfall bid names the first
     * fill the request reports (no bid without one) in the adm and `ad_unit_id`; any other bid's adm
     * names the network, the ad unit and the bid token the request carries for the network, if any.
     */
    private fun answerNetworkAuction(exchange: HttpExchange, bidRequest: JSONObject, adUnitId: String, standIn: JSONObject) {
        val seat = standIn.getString("seat")
        val signals = bidRequest.getJSONObject("load").optJSONObject("bidderSignals")?.optJSONObject(seat)
        val adapterExtras = JSONObject(standIn.optJSONObject("adapterExtras")?.toString() ?: "{}")
        val adm = if (seat == "googleWaterfall" || seat == "googleAdManager") {
            val fills = JSONArray(signals?.optString("fills")?.takeIf { it.isNotEmpty() } ?: "[]")
            if (fills.length() == 0) {
                respond(exchange, 204, null)
                return
            }
            fills.getJSONObject(0).getString("adUnitId").also { adapterExtras.put("ad_unit_id", it) }
        } else {
            listOfNotNull(seat, adUnitId, signals?.optString("bid_token")?.takeIf { it.isNotEmpty() }).joinToString(":")
        }
        val bid = JSONObject()
            .put("id", "bid-$adUnitId")
            .put("price", BID_PRICE_CPM)
            .put("adm", adm)
            .put("crid", "creative-$adUnitId")
            .put("ext", JSONObject().put("cloudx", JSONObject().put("rank", 1).put("bidPayload", "bid-payload-$adUnitId")
                .put("adapterExtras", adapterExtras)))
        val response = JSONObject()
            .put("id", bidRequest.getString("id"))
            .put("seatbid", JSONArray().put(JSONObject().put("seat", seat).put("bid", JSONArray().put(bid))))
        respond(exchange, 200, response.toString())
    }

    private fun answerInit(exchange: HttpExchange, request: Received) {
        val appKey = request.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (appKey !in appKeys) {
            respond(exchange, 401, JSONObject().put("error", "unknown app key").toString())
            return
        }
        respond(exchange, 200, currentConfig().put("serverTimeMs", System.currentTimeMillis()).toString())
    }

    /** The publisher's config as the server has it now: standin-config.json with [configChanges] laid over it. */
    private fun currentConfig(): JSONObject = JSONObject(configTemplate().replace("{{base}}", baseUrl)).also { config ->
        configChanges.keys().forEach { config.put(it, configChanges.get(it)) }
    }

    /**
     * The config envelope of an auction answer to a bid request made under another config than the
     * server's current one (its `configPayload` differs), so the SDK can apply it in session; none
     * (null) otherwise.
     */
    private fun configEnvelope(bidRequest: JSONObject): JSONObject? {
        val config = currentConfig()
        if (bidRequest.optString("configPayload") == config.optString("configPayload")) return null
        return JSONObject()
            .put("revision", config.getJSONObject("configRevision"))
            .put("resolvedConfig", config)
            .put("configPayload", config.getString("configPayload"))
    }

    private fun configTemplate(): String =
        requireNotNull(javaClass.getResourceAsStream("standin-config.json")) { "standin-config.json missing" }
            .bufferedReader().use { it.readText() }

    private fun readBody(exchange: HttpExchange): String {
        val gzipped = exchange.requestHeaders.getFirst("Content-Encoding").equals("gzip", ignoreCase = true)
        val stream = if (gzipped) GZIPInputStream(exchange.requestBody) else exchange.requestBody
        return stream.bufferedReader().use { it.readText() }
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String?) {
        if (body == null || exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
            return
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** The app key of the stand-in publisher. */
        const val APP_KEY = "standin-app-key"

        /** What every stand-in bid pays, per thousand impressions. */
        const val BID_PRICE_CPM = 1.5
    }
}

// Stand-in for the SDK's ad server (init/config, auction, arbiter, telemetry and revenue endpoints), which is
// not part of this project: a small HTTP server on 127.0.0.1 that answers from the request. The config it
// serves comes from standin-config.json beside this file, with every endpoint pointing back at this server.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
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
            else -> respond(exchange, 204, null)
        }
    }

    private fun answerInit(exchange: HttpExchange, request: Received) {
        val appKey = request.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (appKey !in appKeys) {
            respond(exchange, 401, JSONObject().put("error", "unknown app key").toString())
            return
        }
        val config = JSONObject(configTemplate().replace("{{base}}", baseUrl))
            .put("serverTimeMs", System.currentTimeMillis())
        respond(exchange, 200, config.toString())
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
        if (body == null) {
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
    }
}

/*
 * Resolves a hostname by sending one DNS-over-HTTPS query to every pinned endpoint at once and
 * blocking the calling thread until one returns a non-empty A-record list. Each callback puts
 * exactly one Result into a shared queue, and resolve takes as many results as there were calls.
 * However resolve ends, all calls are then cancelled.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Resolves hostnames through DNS-over-HTTPS (JSON answers) at pinned-IP [endpoints], raced: the
 * first endpoint that answers with addresses wins and the other queries are cancelled. The
 * endpoints are IP literals, so reaching them needs no DNS.
 */
internal class CloudXInitHostLookup(
    private val endpoints: List<PinnedEndpoint>,
    private val client: OkHttpClient,
) : HostResolver {

    private val logger = CXLogger.forComponent("CloudXInitHostLookup")

    override fun resolve(hostname: String): List<InetAddress> {
        // Unbounded, so put never blocks an OkHttp callback thread.
        val walks = LinkedBlockingQueue<Result<PinnedWalk>>()
        val calls = endpoints.map { endpoint ->
            client.newCall(endpoint.queryFor(hostname)).apply {
                enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        walks.put(Result.failure(e))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // response.use closes the body even when parsing throws.
                        walks.put(resolveCatching { PinnedWalk(response.use { it.addresses() }, endpoint.providerId) })
                    }
                })
            }
        }
        try {
            var lastError: Throwable? = null
            // Every call ends within the client's call timeout, so each take returns.
            repeat(calls.size) {
                val walk = walks.take()
                walk.onFailure { lastError = it }
                // An answer with no A records counts as neither a win nor an error, so the loop
                // waits for the next endpoint.
                walk.getOrNull()?.takeIf { it.addresses.isNotEmpty() }?.let {
                    logger.d("$hostname resolved through ${it.providerId}")
                    return it.addresses
                }
            }
            // Reached only when every endpoint failed or answered empty; the cause is the last
            // failure seen, if there was one.
            throw UnknownHostException("Pinned lookup could not resolve $hostname").apply {
                lastError?.let { initCause(it) }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag and throws an UnknownHostException subtype, so callers
            // that handle failed lookups still catch it.
            Thread.currentThread().interrupt()
            throw DnsUnavailableException("Pinned lookup interrupted for $hostname").apply { initCause(e) }
        } finally {
            // Runs after a win, a throw or an interrupt, so the losing queries are always
            // cancelled.
            calls.forEach { it.cancel() }
        }
    }

    private fun PinnedEndpoint.queryFor(hostname: String): Request = Request.Builder()
        .url(url().newBuilder().addQueryParameter("name", hostname).addQueryParameter("type", "A").build())
        .header("Accept", "application/dns-json")
        .build()

    // The A records of a JSON answer: {"Answer": [{"type": 1, "data": "a.b.c.d"}, ...]}.
    private fun Response.addresses(): List<InetAddress> {
        // A non-2xx status throws, so it is never read as an empty answer.
        if (!isSuccessful) throw IOException("HTTP $code")
        // A response with no Answer array, such as one for a name that does not exist, gives an
        // empty list.
        val answer = JSONObject(body?.string().orEmpty()).optJSONArray("Answer") ?: return emptyList()
        // Only type 1 records are kept, so CNAME entries in the chain are skipped. Each data value
        // is an IP literal, which getByName parses without a lookup.
        return (0 until answer.length())
            .map { answer.getJSONObject(it) }
            .filter { it.optInt("type") == TYPE_A }
            .map { InetAddress.getByName(it.getString("data")) }
    }

    companion object {
        private const val TYPE_A = 1
        private const val LOOKUP_TIMEOUT_MS = 3000L

        /** The lookup through two public DNS-over-HTTPS resolvers. */
        val shared: HostResolver by lazy {
            CloudXInitHostLookup(
                endpoints = listOf(
                    PinnedEndpoint(byteArrayOf(1, 1, 1, 1), "/dns-query", "cloudflare"),
                    PinnedEndpoint(byteArrayOf(8, 8, 8, 8), "/resolve", "google"),
                ),
                client = OkHttpClient.Builder().callTimeout(LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS).build(),
            )
        }
    }
}

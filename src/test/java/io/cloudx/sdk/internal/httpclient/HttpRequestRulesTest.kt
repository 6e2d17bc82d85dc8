/*
 * Tests executeWithRetry and the request helpers around it against a MockWebServer on the loopback
 * address. Each test enqueues responses in the order the attempts will consume them, and
 * server.requestCount counts the attempts that reached the server. Constant retries with zero
 * delay make retries instant, and RetryStrategy.None makes a single attempt. Every response is
 * closed through use or close.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.GzipSource
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpRequestRulesTest {

    private val server = MockWebServer()
    // Like the SDK's clients: a failed connection is not retried by OkHttp itself.
    private val client = OkHttpClient.Builder().retryOnConnectionFailure(false).build()
    /**
     * Up to three retries after the first attempt, so at most four attempts, with no waiting.
     */
    private val noDelay = RetryStrategy.Constant(maxRetries = 3, delayMs = 0, randomizationMs = 0)

    @Before
    fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    @After
    fun stop() = server.shutdown()

    private fun url(): HttpUrl = "http://127.0.0.1:${server.port}/endpoint".toHttpUrl()

    private fun get() = Request.Builder().url(url()).build()

    @Test
    fun transportFailures429And5xxAreRetriedUntilAFinalResponse() = runBlocking {
        // The attempts meet a disconnect, a 429, a 503 and then a 200. That is three retries,
        // exactly what noDelay allows.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("ok"))

        executeWithRetry(client, get(), noDelay, timeoutMs = 5_000).use {
            assertEquals(200, it.code)
            assertEquals("ok", it.body?.string())
        }
        // Four requests show that each failure got one retry and nothing more.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun givesUpOnClientErrorsAtOnceAndOnAnythingAtTheLastAttempt() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(400))
        // A 400 comes back after one attempt, with no retry.
        executeWithRetry(client, get(), noDelay, timeoutMs = 5_000).use { assertEquals(400, it.code) }
        assertEquals(1, server.requestCount)

        // The last attempt's server error is returned for the caller to map.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        // Constant(1, 0, 0) allows one retry, so two 500s take two attempts and the count goes
        // from 1 to 3. timeoutMs null sets no overall timeout.
        executeWithRetry(client, get(), RetryStrategy.Constant(1, 0, 0), timeoutMs = null).use {
            assertEquals(500, it.code)
        }
        assertEquals(3, server.requestCount)

        // The last attempt's transport failure is thrown; a timeout stays an InterruptedIOException.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        try {
            // With no retries, the disconnect is thrown from the only attempt.
            executeWithRetry(client, get(), RetryStrategy.None, timeoutMs = 5_000).close()
            fail("expected an IOException")
        } catch (e: IOException) {
            assertFalse(e is InterruptedIOException)
        }
        // The headers are held for 2 seconds against a 200 ms timeout, so the call is cut off.
        server.enqueue(MockResponse().setHeadersDelay(2, TimeUnit.SECONDS))
        try {
            executeWithRetry(client, get(), RetryStrategy.None, timeoutMs = 200).close()
            fail("expected a timeout")
        } catch (e: InterruptedIOException) {
            // expected
        }
        // 1 + 2 + 1 + 1 attempts in all.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun sdkRequestsCarryAuthAndPayloadVersionWithAGzippedJsonBody() = runBlocking {
        server.enqueue(MockResponse())
        // A network interceptor compresses the body on the wire; the recorded body is inflated
        // with GzipSource for comparison.
        val gzipClient = client.newBuilder().addNetworkInterceptor(GzipRequestInterceptor()).build()
        val request = Request.Builder()
            .url(url())
            .withPayloadVersionV3()
            .withBearerAuth("app-key")
            .markInternal()
            .post("""{"id":"s1"}""".toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // Only the recorded request is checked; the empty response is closed at once.
        executeWithRetry(gzipClient, request, RetryStrategy.None, timeoutMs = 5_000).close()

        val recorded = server.takeRequest()
        assertEquals("Bearer app-key", recorded.getHeader("Authorization"))
        assertEquals("3", recorded.getHeader("X-Payload-Version"))
        assertEquals("gzip", recorded.getHeader("Content-Encoding"))
        assertEquals(JSON_MEDIA_TYPE.toString(), recorded.getHeader("Content-Type"))
        assertEquals("""{"id":"s1"}""", GzipSource(recorded.body).buffer().readUtf8())
    }

    @Test
    fun noContentMeansSdkDisabledForTheConfigAndNoFillForABid() = runBlocking {
        val handler = standardCloudXNoContentHandler()
        // The same 204 maps to a different error depending on the CXRequestType tag: CONFIG gives
        // SDK_DISABLED and BID gives NO_FILL.
        val codes = listOf(CXRequestType.CONFIG, CXRequestType.BID).map { type ->
            server.enqueue(MockResponse().setResponseCode(204))
            val request = Request.Builder().url(url()).tag(CXRequestType::class.java, type).build()
            // The 204 reaches the caller as a response, and the handler maps it to a failure.
            executeWithRetry(client, request, noDelay, timeoutMs = 5_000).use { response ->
                assertEquals(204, response.code)
                (handler(response, response.body?.string().orEmpty()) as CXResult.Failure).error.code
            }
        }
        assertEquals(listOf(CloudXErrorCode.SDK_DISABLED, CloudXErrorCode.NO_FILL), codes)
    }

    @Test
    fun internalRequestsRecordWhetherTheyOpenedOrReusedAConnection() = runBlocking {
        repeat(2) { server.enqueue(MockResponse().setBody("ok")) }
        val trackingClient = client.newBuilder()
            .eventListenerFactory(ConnectionStateEventListener.factory { EventListener.NONE })
            .build()

        // Two internal requests in sequence to one server. The first body is read and the response
        // closed, so the second can reuse the pooled connection.
        val states = List(2) {
            val request = Request.Builder().url(url()).markInternal().build()
            executeWithRetry(trackingClient, request, RetryStrategy.None, timeoutMs = 5_000).use { it.body?.string() }
            // The state is read back from the request object itself after the call, through its
            // CXConnectionState tag.
            request.tag(CXConnectionState::class.java)!!.newConnection
        }

        assertEquals(listOf(true, false), states)
    }
}

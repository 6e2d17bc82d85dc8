/*
 * Sends a bid request and turns the result into a CXResult<BidResponse>. requestBid checks the
 * override loader first, then resolves settings and builds a tagged JSON POST. It runs the request
 * on the IO context through executeWithRetry, with a constant retry count and the timeout from the
 * settings. Status codes map to CloudX error codes. A 200 body goes to configSignalSink and then
 * to parseSuccessBid, which stamps the parsed response with an elapsed-realtime reading.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.MediatorAttemptPayloadTag
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Executes the CloudX bid request against the endpoint read from a [BidApiSettings]
 * snapshot taken when [requestBid] is called.
 *
 * The [OkHttpClient] used for the request is supplied by [httpClientFor] for the
 * endpoint URL.
 */
internal class BidApi(
    context: Context,
    private val settingsProvider: () -> BidApiSettings?,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader,
    private val httpClientFor: (String) -> OkHttpClient = { url -> CloudXHttpClient.gzipClientFor(context, url) },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    @Suppress("MemberVisibilityCanBePrivate")
    val configSignalSink: AuctionConfigSignalSink = AuctionConfigSignalSink.none,
) {

    suspend fun requestBid(
        appKey: String,
        payload: BidRequestPayload,
        telemetryAuction: TelemetryAuctionContext,
        settings: BidApiSettings? = null,
        mediatorAttemptPayload: String = "",
    ): CXResult<BidResponse> {
        // A loaded override response is used instead of the network request.
        when (val o = bidResponseOverrideLoader.loadBidResponseOverride()) {
            is CXResult.Success -> return parseSuccessBid(o.value)
            is CXResult.Failure -> return o
            // A null override means none is loaded, so the network path runs.
            null -> Unit
        }

        // The settings argument takes priority and the provider is read only without it; if both
        // are null, the call fails before any request is built.
        val settings = settings ?: settingsProvider()
            ?: return CXResult.Failure(
                CloudXErrorCode.INVALID_AD_UNIT.toCloudXError("Ad unit is no longer in the SDK configuration"),
            )

        val requestBuilder = Request.Builder()
            .url(settings.endpointUrl)
            .withBearerAuth(appKey)
            .withPayloadVersionV3()
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .tag(TelemetryAuctionContext::class.java, telemetryAuction)

        // With the default empty string, the request carries no MediatorAttemptPayloadTag.
        if (mediatorAttemptPayload.isNotEmpty()) {
            requestBuilder.tag(
                MediatorAttemptPayloadTag::class.java,
                MediatorAttemptPayloadTag(mediatorAttemptPayload),
            )
        }

        val request = requestBuilder.post(payload.bodyJson.toRequestBody(JSON_MEDIA_TYPE)).build()

        // A client is obtained for each call, keyed by the endpoint URL.
        val httpClient = httpClientFor(settings.endpointUrl)
        val strategy = RetryStrategy.Constant(settings.maxRetries)
        val timeoutMs = settings.timeoutMillis
        val noContentHandler = standardCloudXNoContentHandler()

        return withIOContext {
            try {
                val raw = executeWithRetry(
                    httpClient,
                    request,
                    strategy,
                    timeoutMs,
                )
                // The use block closes the response after its body is read once; a null body
                // becomes an empty string, so a 503 with no body reads "HTTP 503: ".
                raw.use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    when (response.code) {
                        204 -> noContentHandler(response, responseBody)
                        200 -> {
                            // The sink gets the raw body before parsing, so it sees it even when
                            // parsing fails.
                            configSignalSink.onAuctionResponse(responseBody)
                            parseSuccessBid(responseBody)
                        }

                        // This branch comes before 400..499 because the first matching branch
                        // wins, so 429 yields NETWORK_TOO_MANY_REQUESTS rather than
                        // NETWORK_CLIENT_ERROR.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()

                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $responseBody")

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $responseBody")

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $responseBody")
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrowing lets coroutine cancellation propagate instead of turning it into a
                // Failure that the generic Exception branch would catch.
                throw ce
            } catch (e: InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so it must be caught first
                // to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    internal suspend fun parseSuccessBid(json: String): CXResult<BidResponse> {
        // The clock is read before parsing, so the stamp marks arrival rather than parse
        // completion; override responses are stamped the same way.
        val elapsedRealtimeMs = timeProvider.elapsedRealtime()
        return when (val result = jsonToBidResponse(json, eventTelemetryTracker)) {
            is CXResult.Success -> CXResult.Success(result.value.copy(receivedAtElapsedRealtime = elapsedRealtimeMs))
            is CXResult.Failure -> result
        }
    }
}

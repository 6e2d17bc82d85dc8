/*
 * Records timing, status code and body sizes for each OkHttp call and reports them to the
 * telemetry collector. The factory builds a new listener for every call, so the mutable fields
 * hold the state of one call only. callStart records the start time and reads the request's tags.
 * The body and header callbacks fill in sizes and the status code. callEnd or callFailed then
 * wraps them in a TelemetryHttp for the request type and tracks it. Calls without a CXRequestType
 * tag are never tracked.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.toCloudXError
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

/**
 * EventListener that records per-call HTTP telemetry and hands it to [telemetryCollector].
 */
internal class OkHttpMetricsEventListener(
    private val telemetryCollector: TelemetryMetricsCollector,
) : EventListener() {

    /**
     * Stays null until callStart runs; callEnd and callFailed return early without it, so no
     * metric is reported.
     */
    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var requestType: CXRequestType? = null
    /**
     * Zero is reported as null through takeIf { it > 0 }, so an empty body and no body look the
     * same: requestBodyEnd(call, 0) gives requestSize null.
     */
    private var requestBodyBytes: Long = 0
    private var httpCode: Int? = null
    private var responseBodyBytes: Long = 0
    private var auction: TelemetryAuctionContext? = null
    /** Value of the request's [MediatorAttemptPayloadTag], if any. Empty otherwise. */
    private var mediatorAttemptPayload: String = ""

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // A request without a CXRequestType tag leaves this null, which later stops any metric for
        // the call.
        requestType = call.request().tag(CXRequestType::class.java)
        auction = call.request().tag(TelemetryAuctionContext::class.java)
        mediatorAttemptPayload = call.request().tag(MediatorAttemptPayloadTag::class.java)?.value.orEmpty()
    }


    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }


    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }


    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }


    override fun callEnd(call: Call) {
        // A local copy of the mutable property, so the null check below smart-casts it.
        val requestType = requestType
        val durationMs = callStartMark?.elapsedNow()?.toLong(DurationUnit.MILLISECONDS) ?: return

        if (requestType != null) {
            telemetryCollector.track(
                requestType.toTelemetryMetric(
                    durationMs,
                    httpCode,
                    requestBodyBytes.takeIf { it > 0 },
                    responseBodyBytes.takeIf { it > 0 }
                )
            )
        } // else: ignore request. OK.
    }


    /**
     * For example, a bid request that fails with SocketTimeoutException (an
     * InterruptedIOException) is tracked, but one refused at connect is not.
     */
    override fun callFailed(call: Call, ioe: IOException) {

        val requestType = requestType
        val durationMs = callStartMark?.elapsedNow()?.toLong(DurationUnit.MILLISECONDS) ?: return

        // Config requests: send any metric (timeout, connection error, unknown error, etc.)
        // Other requests (bid, arbiter): only send if it timed out (InterruptedIOException)
        if (requestType != null
            && (ioe is InterruptedIOException || requestType == CXRequestType.CONFIG)
        ) {
            telemetryCollector.track(
                requestType.toTelemetryMetric(
                    durationMs = durationMs,
                    // `httpCode` and `responseSize` must be null when `ioe` isn't null.
                    httpCode = null,
                    requestSize = requestBodyBytes.takeIf { it > 0 },
                    responseSize = null,
                    error = ioe.toCloudXError().toTelemetryError()
                )
            )
        }
    }


    /**
     * Map SDK enum [CXRequestType] to proper telemetry metric.
     */
    private fun CXRequestType.toTelemetryMetric(
        durationMs: Long,
        httpCode: Int? = null,
        requestSize: Long? = null,
        responseSize: Long? = null,
        error: TelemetryError? = null,
    ): TelemetryMetric = TelemetryHttp(
        durationMs,
        httpCode,
        requestSize,
        responseSize,
        error,
    ).let {
        // The when has no else, so it must cover every CXRequestType; a new constant needs a
        // branch here. Only bid metrics carry the auction context and the mediator payload.
        when (this) {
            CXRequestType.CONFIG -> TelemetryMetric.SdkInitRequest(it)
            CXRequestType.BID -> TelemetryMetric.BidRequest(it, auction, mediatorAttemptPayload)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(it)
        }
    }


    /**
     * OkHttp asks the factory for a listener on each call, and the lambda returns a new instance
     * each time.
     */
    companion object {
        /** Create a factory for OkHttpClient. */
        fun factory(
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
        ): EventListener.Factory =
            EventListener.Factory { OkHttpMetricsEventListener(telemetryCollector) }
    }

}

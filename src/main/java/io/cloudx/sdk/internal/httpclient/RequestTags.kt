/*
 * Small tag types that travel on a request so interceptors and listeners can read facts about each
 * call: its kind, a telemetry payload, and whether its connection was reused.
 */
package io.cloudx.sdk.internal.httpclient

/** Request tag naming the kind of SDK request, for the HTTP request metrics. */
internal enum class CXRequestType { CONFIG, BID, ARBITER }

/** Request tag carrying a bid request's mediator attempt telemetry payload. */
internal class MediatorAttemptPayloadTag(val value: String)

/**
 * Request tag filled in per call by [ConnectionStateEventListener]: `true` when the call opened a
 * new connection, `false` when it reused a pooled one, `null` before a connection is acquired.
 */
internal class CXConnectionState {
    @Volatile
    var newConnection: Boolean? = null
}

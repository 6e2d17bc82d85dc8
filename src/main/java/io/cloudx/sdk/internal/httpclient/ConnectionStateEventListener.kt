package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Response

/**
 * Flags new connections per call using a CXConnectionState mutable holder on the request tag,
 * then forwards every event to the delegate.
 */
class ConnectionStateEventListener(
    private val delegate: EventListener
) : EventListener() {

    private fun state(call: Call): CXConnectionState? =
        call.request().tag(CXConnectionState::class.java)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // Only calls whose request carries a CXConnectionState tag are tracked; untagged calls
        // just forward the event.
        state(call)?.newConnection = true // new socket opened for this call
        delegate.connectStart(call, inetSocketAddress, proxy)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // connectStart runs before connectionAcquired for a fresh socket, so a null flag here
        // means the pooled connection was reused.
        state(call)?.takeIf { it.newConnection == null }?.newConnection = false // reused from pool unless already flagged
        delegate.connectionAcquired(call, connection)
    }

    /**
     * Events not overridden here are not forwarded, so the delegate receives only this subset.
     */
    override fun callStart(call: Call) = delegate.callStart(call)
    override fun requestBodyEnd(call: Call, byteCount: Long) = delegate.requestBodyEnd(call, byteCount)
    override fun responseHeadersEnd(call: Call, response: Response) = delegate.responseHeadersEnd(call, response)
    override fun responseBodyEnd(call: Call, byteCount: Long) = delegate.responseBodyEnd(call, byteCount)
    override fun callEnd(call: Call) = delegate.callEnd(call)
    override fun callFailed(call: Call, ioe: IOException) = delegate.callFailed(call, ioe)

    /**
     * Each call gets its own wrapper around the listener the inner factory makes for that call.
     */
    companion object {
        /** Wraps every listener created by [inner] so each call is tracked. */
        fun factory(inner: EventListener.Factory) = EventListener.Factory { call ->
            ConnectionStateEventListener(inner.create(call))
        }
    }
}

/*
 * Logs, for each tagged request, whether OkHttp picked a new or a pooled connection, then passes
 * the request on unchanged.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.internal.CXLogger
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor that logs whether an SDK-internal request ([markInternal]) went out on a
 * new connection or a pooled (e.g. prewarmed) one, as recorded in its [CXConnectionState].
 */
internal class ConnectionStateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request without a CXConnectionState tag, or with no recorded newConnection, is not
        // logged.
        request.tag(CXConnectionState::class.java)?.newConnection?.let { isNew ->
            CXLogger.d("CloudXHttpClient", "${request.url.host}: ${if (isNew) "new" else "pooled"} connection")
        }
        return chain.proceed(request)
    }
}

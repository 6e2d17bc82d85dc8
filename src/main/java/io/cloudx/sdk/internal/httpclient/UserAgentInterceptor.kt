/*
 * Sets the SDK's User-Agent on every outgoing request. header() replaces any value already present
 * instead of adding a second one.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the SDK's User-Agent ([UserAgentProvider.userAgentOrFallback]) with every request. */
internal class UserAgentInterceptor(private val userAgentProvider: UserAgentProvider) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", userAgentProvider.userAgentOrFallback())
            .build(),
    )
}

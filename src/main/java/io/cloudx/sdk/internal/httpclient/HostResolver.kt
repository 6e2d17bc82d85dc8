/*
 * A one-method lookup contract, so a lambda or any DNS source can act as a resolver.
 */
package io.cloudx.sdk.internal.httpclient

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Resolves a hostname to its addresses; throws [UnknownHostException] (or a subclass) when it
 * can't.
 */
fun interface HostResolver {
    @Throws(UnknownHostException::class)
    fun resolve(hostname: String): List<InetAddress>
}

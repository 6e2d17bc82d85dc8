package io.cloudx.sdk.internal.httpclient

import java.net.Inet4Address
import java.net.InetAddress

/** Loopback, wildcard and `0.x.x.x` IPv4 answers are treated as DNS sinkholes. */
internal fun InetAddress.isDnsSinkhole(): Boolean =
    isLoopbackAddress ||
        isAnyLocalAddress ||
        (this is Inet4Address && address.size == 4 && address[0] == 0.toByte())

/** True for `localhost` (any case), `127.0.0.1` and `::1`. */
internal fun String.isLoopbackHostname(): Boolean =
    equals("localhost", ignoreCase = true) || this == "127.0.0.1" || this == "::1"

/**
 * Every loopback, wildcard and 0.x.x.x answer is dropped, so a list made only of those comes back
 * empty.
 */
internal fun List<InetAddress>.routableAnswers(): List<InetAddress> =
    filterNot { it.isDnsSinkhole() }

/**
 * Filters resolver answers down to the ones worth handing to OkHttp.
 *
 * For a loopback [hostname], only wildcard and `0.x.x.x` answers are dropped.
 *
 * Otherwise: if IPv4 answers exist and every one of them is a sinkhole, returns empty.
 * In all other cases every sinkhole answer is removed and the rest is returned.
 */
internal fun List<InetAddress>.usableAnswers(hostname: String = ""): List<InetAddress> {
    if (hostname.isLoopbackHostname()) {
        // Loopback is kept here because a loopback hostname legitimately resolves to it; only
        // wildcard and 0.x.x.x answers still count as bogus.
        return filterNot { it.isAnyLocalAddress || (it is Inet4Address && it.address.size == 4 && it.address[0] == 0.toByte()) }
    }
    val v4 = filterIsInstance<Inet4Address>()
    if (v4.isNotEmpty()) {
        // An all-sinkhole IPv4 set poisons the whole answer, so IPv6 answers are discarded along
        // with it rather than returned alone.
        return if (v4.all { it.isDnsSinkhole() }) emptyList() else routableAnswers()
    }
    return routableAnswers()
}

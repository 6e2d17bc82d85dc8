package io.cloudx.sdk.internal.httpclient

import android.net.DnsResolver
import android.os.CancellationSignal
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves hostnames through [DnsResolver] with both cache lookup and cache store disabled.
 * Throws [DnsTimeoutException] when no answer arrives within [timeoutMs],
 * [DnsUnavailableException] when the wait is interrupted, and [UnknownHostException] when the
 * query fails or returns no addresses.
 */
internal class CacheBypassHostResolver(
    private val timeoutMs: Long = 5000L,
) : HostResolver {

    @Throws(DnsTimeoutException::class)
    override fun resolve(hostname: String): List<InetAddress> {
        val latch = CountDownLatch(1)
        // Atomic references publish the values written on the callback thread to this thread,
        // alongside the latch's own ordering.
        val addresses = AtomicReference<List<InetAddress>?>()
        val rcode = AtomicReference<Int?>()
        val error = AtomicReference<Throwable?>()
        val cancellationSignal = CancellationSignal()

        DnsResolver.getInstance().query(
            null,
            hostname,
            DnsResolver.FLAG_NO_CACHE_LOOKUP or DnsResolver.FLAG_NO_CACHE_STORE,
            // Run the callback inline on the thread that delivers it; the latch hands the
            // result back to this thread.
            { runnable -> runnable.run() },
            cancellationSignal,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(answer: List<InetAddress>, code: Int) {
                    addresses.set(answer)
                    rcode.set(code)
                    latch.countDown()
                }

                override fun onError(e: DnsResolver.DnsException) {
                    error.set(e)
                    latch.countDown()
                }
            },
        )

        // The latch is counted down at most once, since the resolver delivers either an answer or
        // an error, and a late callback after a timeout only writes to references nobody reads
        // again.
        val completed = try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag before throwing so callers further up can still see the
            // interrupt; the cancel stops the pending query.
            Thread.currentThread().interrupt()
            cancellationSignal.cancel()
            throw DnsUnavailableException("Cache-bypass DNS interrupted for $hostname").apply {
                initCause(e)
            }
        }
        if (!completed) {
            // Cancel the query so the resolver stops work whose result would be discarded.
            cancellationSignal.cancel()
            throw DnsTimeoutException("Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname")
        }

        val result = addresses.get()
        // An empty answer with no error still counts as a failure, so callers never get an empty
        // list back.
        if (!result.isNullOrEmpty()) return result

        // The error takes precedence over the rcode in the message; the rcode only appears when an
        // answer arrived empty.
        val reason = error.get()?.let { ": $it" }
            ?: rcode.get()?.let { " (empty answer, rcode=$it)" }
            ?: " (empty answer)"
        throw UnknownHostException("Cache-bypass DNS could not resolve $hostname$reason").apply {
            error.get()?.let { initCause(it) }
        }
    }
}

/*
 * Coalesces token collections per Key, sharing the inFlight map guarded by lock. launch starts a
 * background collection for prefetch or refill. collect joins a running collection or starts one,
 * counts itself as a waiter and awaits it with a timeout. When a collection finishes it removes
 * its own map entry, and if no request is still waiting it puts a successful token into the store;
 * otherwise only the waiting requests get the token. cancel stops the scope and forgets every
 * entry.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.successOrNull
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

/** Why a background token collection was launched. */
enum class LaunchOrigin { PREFETCH, REFILL }

/**
 * Runs bid token collections, at most one at a time per token slot (the network's
 * [bidTokenScope] of ad unit and format). The token of a launched collection goes into [store];
 * one a bid request is waiting for goes to that request instead, and into the store only if the
 * request stopped waiting.
 */
class BidTokenCollectionCoalescer(
    private val store: BidTokenStore,
    /** Collects one network's bid request extras for an ad format and ad unit id. */
    private val collectToken: suspend (AdNetwork, CloudXAdFormat, String) -> CXResult<Bundle>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("BidTokenCollectionCoalescer"),
) {
    private val logger = CXLogger.forComponent("BidTokenCollectionCoalescer")

    /**
     * A field is null when the network's token scope ignores it. A network scoped by neither
     * placement nor format therefore has one slot for all ad units and formats.
     */
    private data class Key(val network: AdNetwork, val adUnitId: String?, val adFormat: CloudXAdFormat?)

    /** A running collection and the number of bid requests waiting for its token. */
    private class InFlight {
        // lateinit because start creates the entry first and assigns the deferred right after,
        // before registering it.
        lateinit var result: Deferred<CXResult<Bundle>>
        // Guarded by lock. It is raised by collect and lowered only by a collect that ends without
        // a result.
        var waiters = 0
    }

    private val lock = Any()
    private val inFlight = HashMap<Key, InFlight>()

    /**
     * Starts collecting [network]'s token in the background unless its slot is already being
     * collected; [isDebugBypass] starts a new collection regardless.
     */
    fun launch(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        origin: LaunchOrigin,
        isDebugBypass: Boolean = false,
    ) {
        synchronized(lock) {
            val key = keyFor(network, adUnitId, adFormat)
            // A debug bypass puts a new entry over the existing one. The earlier collection keeps
            // running, and its own removal leaves the new entry in place.
            if (!isDebugBypass && key in inFlight) {
                logger.d("$origin: $network token already being collected for $adFormat/$adUnitId")
                return
            }
            logger.i("$origin: collecting $network token for $adFormat/$adUnitId")
            start(key, network, adFormat, adUnitId)
        }
    }

    /**
     * [network]'s token for a bid request: joins the collection running for its slot or starts
     * one, waiting at most [timeoutMs].
     */
    suspend fun collect(
        network: AdNetwork,
        adFormat: CloudXAdFormat,
        adUnitId: String,
        timeoutMs: Long,
    ): CXResult<Bundle> {
        // Registering as a waiter under the same lock that the collection uses for its completion
        // check means that a collection which has not yet checked will see this request and leave
        // the token to it.
        val entry = synchronized(lock) {
            val key = keyFor(network, adUnitId, adFormat)
            (inFlight[key] ?: start(key, network, adFormat, adUnitId)).also { it.waiters++ }
        }
        var result: CXResult<Bundle>? = null
        try {
            // withTimeoutOrNull yields null only on timeout. A failed collection still returns its
            // failure result, because start turns exceptions into failures.
            result = withTimeoutOrNull(timeoutMs) { entry.result.await() }
        } finally {
            // A request that stops waiting gives the token back to the store.
            if (result == null) synchronized(lock) { entry.waiters-- }
        }
        // For example, with timeoutMs 300 and a collection that takes 500 ms, this returns
        // ADAPTER_BID_TOKEN_TIMEOUT while the collection carries on. If no other request is
        // waiting for it, its token goes to the store.
        return result
            ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure("Bid token collection timed out after ${timeoutMs}ms")
    }

    /** Stops every running collection; nothing collected afterwards is stored. */
    fun cancel() {
        // Cancelling the scope cancels every running deferred. Their CancellationException is
        // rethrown inside start, so nothing reaches the store, and the cancelled scope runs no new
        // collections.
        scope.cancel()
        // With the map cleared, the removal in a finishing collection finds nothing to remove.
        synchronized(lock) { inFlight.clear() }
    }

    // Called under lock. The collection starts only once it is registered, so its own removal
    // below always finds it.
    private fun start(key: Key, network: AdNetwork, adFormat: CloudXAdFormat, adUnitId: String): InFlight {
        val entry = InFlight()
        entry.result = scope.async(start = CoroutineStart.LAZY) {
            val result = try {
                collectToken(network, adFormat, adUnitId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception from collectToken becomes a failure, so waiters always get a
                // CXResult and never an exception.
                e.toCloudXError().toFailure()
            }
            val unclaimed = synchronized(lock) {
                // remove(key, entry) removes the mapping only when it still points at this entry.
                inFlight.remove(key, entry)
                // Zero waiters means nobody will take this token: a launch that no request joined,
                // or one whose waiters all timed out.
                entry.waiters == 0
            }
            // Only a success is stored. Failures go nowhere beyond the returned result.
            if (unclaimed) result.successOrNull()?.let { store.put(network, adUnitId, adFormat, it) }
            result
        }
        inFlight[key] = entry
        entry.result.start()
        return entry
    }

    private fun keyFor(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Key {
        // bidTokenScope decides for each network whether the ad unit and the format split its
        // slots.
        val scope = bidTokenScope(network)
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
            adFormat = adFormat.takeIf { scope.isFormatScoped },
        )
    }
}

package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork

/** A prewarmed bid token slot: a network's token for an ad unit and format. */
internal data class BidTokenRefillTarget(
    val network: AdNetwork,
    val adUnitId: String,
    val adFormat: CloudXAdFormat,
)

/** Told the token slots a bid request emptied, so they can be filled again. */
internal fun interface BidTokenRefiller {
    fun onBidRequestSent(emptied: Set<BidTokenRefillTarget>)
}

/**
 * Builds the [BidTokenRefiller]: when [enabled], each emptied target is refilled immediately
 * through [coalescer].
 */
internal fun bidTokenRefiller(
    coalescer: BidTokenCollectionCoalescer,
    enabled: () -> Boolean,
): BidTokenRefiller = BidTokenRefiller { emptied ->
    if (!enabled()) return@BidTokenRefiller
    // One launch per emptied target, even if several map to the same scoped key; merging them is
    // left to the coalescer.
    emptied.forEach { target ->
        coalescer.launch(
            network = target.network,
            adFormat = target.adFormat,
            adUnitId = target.adUnitId,
            origin = LaunchOrigin.REFILL,
            isDebugBypass = false,
        )
    }
}

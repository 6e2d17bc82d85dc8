package io.cloudx.sdk.internal.bid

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

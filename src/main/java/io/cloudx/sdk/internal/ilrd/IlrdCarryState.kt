package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AuctionResult
import java.util.concurrent.ConcurrentHashMap

/**
 * One snapshot value that carries the two internal caches forward from an old [IlrdTracker]
 * instance to its replacement during re-initialization.
 */
internal class IlrdCarryState(
    val noFillAuctions: ConcurrentHashMap<AdType, AuctionResult>,
    val postBidFills: ConcurrentHashMap<AdType, IlrdTracker.PostBidFill>,
)

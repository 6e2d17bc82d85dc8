/*
 * Declares what the SDK reads from a native fill beyond TransferableFillWrapper: an event stream,
 * the winning bid's deadline, the loaded partner ad with its load time, and expiry and closing as
 * reported by the partner. An implementation that never reports closing inherits the false
 * default.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/**
 * A loaded or loading native ad: an adapter or mediator behind one native fill.
 */
internal interface NativeWrapper : TransferableFillWrapper {
    /**
     * As a SharedFlow it is hot, so a collector sees only events emitted while it collects, unless
     * the implementation replays them.
     */
    val event: SharedFlow<NativeWrapperEvent>

    /** Deadline of the winning bid; null until committed or when the fill has none. */
    val deadline: BidDeadline?

    /** The partner's native ad; null until it has loaded. */
    val loadedNativeAd: CloudXNativeAd?

    /** Uptime at which the ad loaded; 0 until then. */
    val loadedAtUptimeMs: Long

    /** The partner reported the ad expired. */
    val isPartnerExpired: Boolean

    /** The partner reported the ad closed (e.g. an AdChoices opt-out). */
    val isPartnerClosed: Boolean
        get() = false
}

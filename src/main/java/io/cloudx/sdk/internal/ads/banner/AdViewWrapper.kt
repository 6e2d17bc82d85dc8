/*
 * Describes the banner side of a transferable fill: an event stream that handlers collect, load
 * timing and bid deadline data, and hooks that move its view in and out of a container and hold
 * refresh during inline video.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/**
 * A loaded or loading banner: an adapter or mediator behind one ad view slot.
 */
internal interface AdViewWrapper : TransferableFillWrapper {
    /**
     * A SharedFlow, so each of the several banner event handlers collecting it sees every emitted
     * event.
     */
    val event: SharedFlow<AdViewWrapperEvent>

    /** Uptime at which the creative loaded; 0 until then. */
    val loadedAtUptimeMs: Long

    /** Deadline of the winning bid; null when the fill has none. */
    val deadline: BidDeadline?
        get() = null

    /** True when the banner may play inline video, during which refresh waits. */
    val suspendsRefreshWhileDisplayed: Boolean

    /** Told true when inline video starts playing and false when it ends; null stops telling. */
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)

    fun attachToAdViewContainer()

    fun onVisibleInAdViewContainer()

    /** Makes [container] the slot of later attach and remove calls. */
    fun rebindAdViewContainer(container: CXAdViewContainer)
}

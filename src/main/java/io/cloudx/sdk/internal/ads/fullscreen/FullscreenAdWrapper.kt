package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/**
 * Wraps a fullscreen ad fill; show() results arrive as values on [event].
 */
internal interface FullscreenAdWrapper<Event> : TransferableFillWrapper {

    /**
     * Shared flow does not replay by default, so collectors must subscribe before show() to see
     * its events.
     */
    val event: SharedFlow<Event>
    suspend fun show(activity: Activity, placement: String?, customData: String?)

    /** Returns true when the currently loaded fullscreen ad is ready to show. */
    fun isAdReady(): Boolean

    /** Bid deadline of the loaded ad; null by default (no deadline). */
    val deadline: BidDeadline?
        get() = null

    /** True once [deadline] has expired; false when there is no deadline. */
    fun isExpired(): Boolean = deadline?.isExpired() ?: false
}

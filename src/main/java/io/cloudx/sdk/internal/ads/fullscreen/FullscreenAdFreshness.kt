package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

/**
 * Loaded-ad freshness tracker and show-time guard for bid TTL enforcement.
 *
 * Bid deadline = `bidReceivedAtElapsedRealtime + ttl`. [markLoaded] seeds the deadline
 * (using the explicit `bidReceivedAtElapsedRealtime`, or `null` → "now") and
 * [isExpired] / [rejectShowIfExpired] enforce against that deadline.
 */
class FullscreenAdFreshness(
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService()
) {
    /**
     * Written by markLoaded and read by isExpired, possibly on different threads, so the volatile
     * write makes a freshly seeded deadline visible to show-time checks.
     */
    @Volatile
    var deadline: BidDeadline? = null
        private set

    /** Seeds the confirmed-show deadline. */
    fun markLoaded() {
        // Each call recomputes the deadline; with a null receive time it restarts from the current
        // time, so calling markLoaded again extends the window rather than keeping the first one.
        deadline = bidDeadline(
            bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
            ttl = ttl,
            timeProvider = timeProvider
        )
    }

    /** Whether the confirmed-show deadline has passed. Returns `false` before [markLoaded]. */
    fun isExpired(): Boolean = deadline?.isExpired() ?: false

    /**
     * Returns a [CloudXError] (expired) if the ad has passed its TTL, else null.
     */
    fun rejectShowIfExpired(): CloudXError? =
        if (isExpired()) CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError() else null
}

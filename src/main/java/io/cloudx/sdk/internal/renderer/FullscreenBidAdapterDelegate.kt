package io.cloudx.sdk.internal.renderer

import android.app.Activity
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

/**
 * Wraps a FullscreenAd with TTL gating of show and a one-shot destroy that reports a bid leak when
 * no terminal callback was delivered.
 */
internal class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakMetricName: String,
    private val ttl: Duration,
    private val timeProviderService: TimeProviderService,
    /** `elapsedRealtime()` stamp of when the bid was received; may be null. */
    private val bidReceivedAtElapsedRealtime: Long? = null,
) {
    /** Expiry clock. null ⇒ ad not loaded. Set on load, cleared on show() and destroy(). */
    @Volatile
    private var deadline: BidDeadline? = null

    @Volatile
    private var destroyed: Boolean = false

    /**
     * A terminal lifecycle callback reached the listener. destroy() then
     * skips the bid-leak metric — leak = neither terminal nor explicit destroy.
     */
    @Volatile
    private var terminalDelivered: Boolean = false

    /** Call before delivering a terminal lifecycle callback to the listener. */
    fun markTerminalDelivered() {
        terminalDelivered = true
    }

    /**
     * Call when an ad load event occurred.
     * Marks the ad as loaded to allow show() call later.
     */
    fun markAdLoaded() {
        // Every load event starts a fresh deadline, replacing any earlier one.
        deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProviderService)
    }

    /**
     * Call when an ad show event occurred.
     * Marks the ad as not loaded since show() consumes the ad.
     */
    fun clearAdLoaded() {
        deadline = null
    }

    /**
     * Call on an adapter's AdLoadable.load(context, isActive, listener).
     */
    fun load() {
        fullscreenAd.load()
    }

    /**
     * Call on an adapter's PartnerFullscreenAd.isAdReady().
     */
    fun isAdReady(): Boolean = deadline?.isExpired() == false

    /**
     * Call on an adapter's PartnerFullscreenAd.show(activity).
     * Ensures TTL validation before loadable.show(activity) call.
     * If the ad has expired or hasn't been loaded yet, the function returns a CloudXErrorCode
     * and the ad is not shown.
     *
     * @return a CloudXErrorCode in case an error happened. Otherwise, returns null.
     */
    fun show(activity: Activity): CloudXErrorCode? {
        // Read the volatile deadline once, so a concurrent clearAdLoaded cannot null it between
        // the null check and the expiry check.
        val deadline = this.deadline
        val error = when {
            deadline == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            deadline.isExpired() -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }
        // The partner show runs only when there is no error. Readiness is cleared either way, so a
        // retry after an expired show reports ADAPTER_AD_NOT_READY.
        error ?: fullscreenAd.show(activity)
        // Common for both success and error cases.
        clearAdLoaded()
        return error
    }

    /**
     * Call to destroy a loadable.
     * Destroys an ad object only once to avoid duplicated call in a case of double-destroy.
     */
    @Synchronized
    fun destroy() {
        // @Synchronized makes the check-and-set atomic, so concurrent destroy calls reach
        // fullscreenAd.destroy() once.
        if (destroyed) return

        destroyed = true
        if (!terminalDelivered) rendererTelemetry.track(leakMetricName)
        clearAdLoaded()
        fullscreenAd.destroy()
    }
}

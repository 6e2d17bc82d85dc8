package io.cloudx.sdk.internal.ads.fullscreen

/**
 * Decision on whether a preloaded ad is deposited or dropped.
 *
 * An ad whose remaining bid TTL is already exhausted is [Expired]; otherwise it is
 * deposited with the TTL derived from [io.cloudx.sdk.internal.ads.coordinator.FillTtl].
 */
internal sealed interface PreloadDepositDecision {
    /**
     * Deposit with [ttlMs] and [bidDeadlineBinding], both taken from the fill TTL.
     */
    data class Deposit(val ttlMs: Long, val bidDeadlineBinding: Boolean) : PreloadDepositDecision

    /** Remaining TTL already exhausted; drop the ad instead of depositing it. */
    data object Expired : PreloadDepositDecision
}

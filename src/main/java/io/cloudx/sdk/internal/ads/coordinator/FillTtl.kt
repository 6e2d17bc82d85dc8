package io.cloudx.sdk.internal.ads.coordinator

import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL

/**
 * Fill lifetime policy: the remaining bid TTL when it is known, otherwise the
 * default [DEFAULT_BID_TTL].
 */
data class FillTtl(
    /** Effective `ttlMs` for the stored entry. */
    val ttlMs: Long,
    /** `true` when [ttlMs] comes from the remaining bid TTL. */
    val bidDeadlineBinding: Boolean,
) {
    /**
     * Fill lifetime is resolved from the remaining bid TTL when it is known.
     */
    companion object {
        /**
         * @param remainingBidTtlMs milliseconds left until the bid expires, or `null` when
         *   unknown. A null input resolves to the default with no deadline binding.
         */
        fun of(remainingBidTtlMs: Long?): FillTtl {
            // Unknown TTL uses the SDK default and is not treated as a bid deadline.
            if (remainingBidTtlMs == null) {
                return FillTtl(DEFAULT_BID_TTL.inWholeMilliseconds, false)
            }
            // The value is used as given, with no clamping. Zero or a negative value yields an
            // entry that is already expired but still bound to the deadline.
            return FillTtl(remainingBidTtlMs, true)
        }
    }
}

/*
 * Maps a preloaded ad's remaining bid TTL to Expired when zero or negative, else to a Deposit
 * built from FillTtl.of; a null TTL is deposited.
 */
@file:JvmName("PreloadDepositDecisionKt")

package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.coordinator.FillTtl

internal fun preloadDepositDecision(remainingBidTtlMs: Long?): PreloadDepositDecision {
    if (remainingBidTtlMs != null && remainingBidTtlMs <= 0L) return PreloadDepositDecision.Expired
    val ttl = FillTtl.of(remainingBidTtlMs)
    return PreloadDepositDecision.Deposit(ttl.ttlMs, ttl.bidDeadlineBinding)
}

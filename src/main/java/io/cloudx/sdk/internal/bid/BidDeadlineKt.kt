/*
 * Builds a BidDeadline that counts the TTL from now when no receive time is known, so such a bid
 * gets its full TTL.
 */
@file:JvmName("BidDeadlineKt")

package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

fun bidDeadline(
    bidReceivedAtElapsedRealtime: Long?,
    ttl: Duration,
    timeProvider: TimeProviderService,
): BidDeadline =
    BidDeadline(
        receivedAtElapsedRealtime = bidReceivedAtElapsedRealtime ?: timeProvider.elapsedRealtime(),
        ttl = ttl,
        timeProvider = timeProvider,
    )

package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import kotlin.time.TimeSource

/**
 * Awaits the conclusion of an adapter's initialization, measures the elapsed time, and reports
 * whether initialization failed as an [AdapterInitOutcome].
 */
internal suspend fun awaitAdapterInitOutcome(
    adapterReadiness: AdapterReadinessRegistry,
    network: AdNetwork,
): AdapterInitOutcome {
    // The mark is taken before the wait, so the duration covers the whole wait, measured on a
    // monotonic clock unaffected by wall-clock changes.
    val mark = TimeSource.Monotonic.markNow()
    adapterReadiness.awaitInitConcluded(network)
    // The failure flag is read only after the wait, so it reflects the concluded state rather than
    // an in-progress one.
    return AdapterInitOutcome(
        durationMs = mark.elapsedNow().inWholeMilliseconds,
        failed = adapterReadiness.isFailed(network),
    )
}

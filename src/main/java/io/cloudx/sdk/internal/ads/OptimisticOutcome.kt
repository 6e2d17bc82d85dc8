package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.Deferred

/**
 * Outcome of an optimistic ad load: either an ad surfaced immediately with a
 * pending load still running, or a plain blocking result.
 */
internal sealed class OptimisticOutcome<T : AdWrapper> {
    /**
     * Optimistic path. The loaded ad is surfaced immediately in [loadedAd]
     * while [pendingLoad] is still running.
     */
    data class Optimistic<T : AdWrapper>(
        val loadedAd: LoadedAd<T>,
        val pendingLoad: Deferred<CXResult<CloudXAd>>,
    ) : OptimisticOutcome<T>()

    /** Blocking path. [result] is the load outcome. */
    data class Blocking<T : AdWrapper>(
        val result: CXResult<LoadedAd<T>>,
    ) : OptimisticOutcome<T>()
}

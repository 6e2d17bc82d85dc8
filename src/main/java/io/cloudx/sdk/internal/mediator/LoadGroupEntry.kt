/*
 * Runs one mediator entry of a load group through loadAttempt and logs the outcome with its group
 * and entry position. A successful candidate is also pushed into the group's shared queue. The
 * result is returned unchanged whether it succeeded or failed.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.ConcurrentLinkedQueue

internal suspend fun OrchestratorAdLoader<*>.loadGroupEntry(
    index: Int,
    group: Config.LoadGroup,
    mediator: Config.LoadGroupMediator,
    groupLoadProgress: String,
    loadStartTimeMs: Long,
    orchestrationId: String,
    captured: Captured,
    outcome: OrchestrationOutcome,
    groupOwnedCandidates: ConcurrentLinkedQueue<OrchestratorAdCandidate>,
): CXResult<OrchestratorAdCandidate> {
    // One-based position within the group, e.g. index 0 in a group of 3 mediators gives "1/3".
    val entryLoadProgress = "${index + 1}/${group.mediators.size}"
    // A null timeoutMs is logged as "none" rather than "null".
    logger.d("Loading mediator=${mediator.mediatorName}, group=$groupLoadProgress, entry=$entryLoadProgress, timeoutMs=${mediator.timeoutMs ?: "none"}")
    val result = loadAttempt(
        mediator,
        loadStartTimeMs,
        orchestrationId,
        captured,
        outcome,
    )

    when (result) {
        is CXResult.Success -> {
            // Several entries of a group can finish concurrently, so successes are collected in a
            // thread-safe queue shared by the whole group.
            groupOwnedCandidates.add(result.value)
            logger.d("Loaded mediator=${mediator.mediatorName}, network=${result.value.loadedAd.ad.networkName}, revenue=${result.value.loadedAd.ad.revenue}, group=$groupLoadProgress, entry=$entryLoadProgress")
        }

        is CXResult.Failure -> {
            // A failure is only logged here; deciding what to do about it is left to the caller.
            logger.w("Failed mediator=${mediator.mediatorName}, group=$groupLoadProgress, entry=$entryLoadProgress: ${result.error.formattedMessage}")
        }
    }
    return result
}

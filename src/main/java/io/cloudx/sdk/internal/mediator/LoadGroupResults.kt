/*
 * Starts every mediator of a load group at once as its own coroutine in the given scope. It then
 * waits for all of them and returns their results in the group's mediator order. The entries share
 * captured, outcome and the candidate queue.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun OrchestratorAdLoader<*>.loadGroupResults(
    coroutineScope: CoroutineScope,
    group: Config.LoadGroup,
    groupLoadProgress: String,
    loadStartTimeMs: Long,
    orchestrationId: String,
    captured: Captured,
    outcome: OrchestrationOutcome,
    groupOwnedCandidates: ConcurrentLinkedQueue<OrchestratorAdCandidate>,
): List<CXResult<OrchestratorAdCandidate>> = group.mediators.mapIndexed { index, mediator ->
    coroutineScope.async {
        // Each entry adds its own success to groupOwnedCandidates, so the queue fills in
        // completion order, not list order.
        loadGroupEntry(
            index = index,
            group = group,
            mediator = mediator,
            groupLoadProgress = groupLoadProgress,
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            captured = captured,
            outcome = outcome,
            groupOwnedCandidates = groupOwnedCandidates,
        )
    }
}.awaitAll()

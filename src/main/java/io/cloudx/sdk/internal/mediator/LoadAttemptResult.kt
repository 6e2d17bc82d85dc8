/*
 * Forwards one mediator load attempt to loadAttemptSource, passing every argument through
 * unchanged and returning its result as is; completedCandidate is a mutable box, so anything the
 * callee stores in it stays visible to the caller.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import kotlin.jvm.internal.Ref

internal suspend fun loadAttemptResult(
    attempt: Config.MediatorAttempt,
    orchestrationRuntime: OrchestratorAdLoader<*>,
    loadStartTimeMs: Long,
    orchestrationId: String,
    attemptContext: TelemetryAuctionContext,
    outcome: OrchestrationOutcome,
    captured: Captured,
    floorRevenuePerImpressionUsd: Double?,
    completedCandidate: Ref.ObjectRef<OrchestratorAdCandidate?>,
): CXResult<OrchestratorAdCandidate> = loadAttemptSource(
    attempt,
    orchestrationRuntime,
    loadStartTimeMs,
    orchestrationId,
    attemptContext,
    outcome,
    captured,
    floorRevenuePerImpressionUsd,
    completedCandidate,
)

/*
 * Runs a mediator operation on the thread its requirement names and hands back the block's
 * CXResult unchanged. MAIN and BACKGROUND switch context only while the block runs; ANY keeps the
 * caller's context, so that block must work on whatever thread calls it.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

/** Runs a mediator call on the thread the mediator asks for; [CloudXMediatorThreadRequirement.ANY] runs it in place. */
internal suspend fun <T> dispatchMediatorOperation(
    requirement: CloudXMediatorThreadRequirement,
    block: suspend () -> CXResult<T>,
): CXResult<T> = when (requirement) {
    CloudXMediatorThreadRequirement.MAIN -> withMainContext { block() }
    CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
    CloudXMediatorThreadRequirement.ANY -> block()
}

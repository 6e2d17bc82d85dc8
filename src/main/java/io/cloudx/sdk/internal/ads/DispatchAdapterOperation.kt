/*
 * Switches the coroutine context around a blocking adapter call to match its declared thread
 * requirement, and returns the block's value unchanged.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext

/** Runs an adapter call on the thread the adapter asks for; any other requirement runs in place. */
internal suspend fun <T> dispatchAdapterOperation(
    threadRequirement: CloudXAdapterThreadRequirement,
    block: () -> T,
): T = when (threadRequirement) {
    CloudXAdapterThreadRequirement.MAIN -> withMainContext { block() }
    CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
    else -> block()
}

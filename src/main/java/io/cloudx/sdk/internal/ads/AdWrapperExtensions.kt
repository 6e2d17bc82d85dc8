/*
 * Closes a network-request start gate when the given job is cancelled.
 */
@file:JvmName("AdWrapperKt")

package io.cloudx.sdk.internal.ads

import java.util.concurrent.CancellationException
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Fires as cancellation begins, or at once if the job already finished; dispose the returned
 * handle to detach.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun NetworkRequestStartGate.closeOnCancellation(job: Job): DisposableHandle =
    job.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) {
            // Normal completion or other failures leave the gate open.
            close()
        }
    }

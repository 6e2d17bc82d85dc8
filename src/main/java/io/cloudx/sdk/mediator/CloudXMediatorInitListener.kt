/*
 * Success carries only Unit, so only whether init ended well matters; Failure carries the
 * CloudXError.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep
import io.cloudx.sdk.internal.util.CXResult

/**
 * Told once when a mediator's initialization ends, with its outcome.
 */
@Keep
interface CloudXMediatorInitListener {
    fun onInitializationFinished(result: CXResult<Unit>)
}

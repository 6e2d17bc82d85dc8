/*
 * Creation is split from loading: create takes the slot's params, and load later takes per-request
 * values.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Creates ad view mediators. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.AdViewFactory`.
 */
@Keep
abstract class CloudXAdViewMediatorFactory {
    abstract fun create(params: CloudXAdViewMediatorParams): CloudXAdViewMediator
}

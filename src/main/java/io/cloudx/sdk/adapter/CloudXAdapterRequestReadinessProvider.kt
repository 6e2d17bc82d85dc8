package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Reports, synchronously, how ready a network is to serve a request. An adapter ships it as the
 * Kotlin object `<adapter package prefix>RequestReadinessProvider`.
 */
abstract class CloudXAdapterRequestReadinessProvider {
    /** The readiness signals merged into the bid request under the network's key, or null. */
    abstract fun snapshot(params: CloudXAdapterBidExtrasParams): Bundle?
}

/*
 * initialize returns Unit and reports through the listener in its params; initThreadRequirement
 * names the thread initialize runs on.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Initializes a mediation SDK. A mediator ships it as the Kotlin object
 * `io.cloudx.mediator.<name>.Initializer`; the SDK calls it once at start and waits for
 * [CloudXMediatorInitParams.listener].
 */
@Keep
abstract class CloudXMediatorInitializer {
    abstract val initThreadRequirement: CloudXMediatorThreadRequirement

    abstract fun initialize(params: CloudXMediatorInitParams)
}

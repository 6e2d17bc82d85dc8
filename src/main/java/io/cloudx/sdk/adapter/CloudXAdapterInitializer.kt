package io.cloudx.sdk.adapter

/**
 * Initializes a network SDK. An adapter ships it as the Kotlin object
 * `<adapter package prefix>Initializer`.
 */
abstract class CloudXAdapterInitializer {
    /** The thread [initialize] is called on. */
    open val initThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /** Starts initialization and reports the outcome once to the params' listener. */
    abstract fun initialize(params: CloudXAdapterInitParams)
}

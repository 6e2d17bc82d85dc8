/*
 * Receives the outcome of CloudX.initialize, which calls one of its two methods for each result.
 */
package io.cloudx.sdk

/**
 * Told, on the main thread, how [CloudX.initialize] ended.
 */
interface CloudXInitializationListener {
    fun onInitialized(configuration: CloudXSdkConfiguration)

    fun onInitializationFailed(error: CloudXError)
}

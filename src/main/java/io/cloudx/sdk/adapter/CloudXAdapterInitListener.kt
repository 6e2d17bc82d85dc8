/*
 * Receives how an adapter's network init ended: plain success, or failure with a CloudXError.
 */
package io.cloudx.sdk.adapter

import io.cloudx.sdk.CloudXError

/**
 * Told once how a [CloudXAdapterInitializer.initialize] call ended.
 */
interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

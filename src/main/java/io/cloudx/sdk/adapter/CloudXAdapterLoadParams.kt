package io.cloudx.sdk.adapter

/**
 * What an adapter's `load` receives.
 */
interface CloudXAdapterLoadParams {
    /**
     * Asks leave to start the network request. On false the adapter must not start it and reports
     * nothing to its listener.
     */
    fun tryStartNetworkRequest(): Boolean
}

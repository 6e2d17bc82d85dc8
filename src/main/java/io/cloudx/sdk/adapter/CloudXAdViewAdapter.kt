/*
 * The base class network adapters extend for banners and MRECs; loads run on the main thread
 * unless loadThreadRequirement is overridden.
 */
package io.cloudx.sdk.adapter

/**
 * A banner or MREC ad from one bid. The SDK calls [load] once, adds the loaded view to the ad view
 * and calls [destroy] when the ad is replaced or the ad view goes away.
 */
abstract class CloudXAdViewAdapter {
    /** The thread [load] is called on. */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /**
     * Reports its result through the listener passed to the factory.
     */
    abstract fun load(params: CloudXAdapterLoadParams)

    /** Called once the loaded view is in the ad view container. */
    open fun onAttachedToAdViewContainer() {}

    /**
     * Called once when the ad is replaced or its ad view goes away.
     */
    abstract fun destroy()
}

/*
 * Base for a native adapter. Unlike the full-screen adapters it has no show or isAdReady. It hands
 * its CloudXNativeAd to the listener on load and is told when that ad is placed in a container.
 */
package io.cloudx.sdk.adapter

/**
 * A native ad from one bid. The SDK calls [load] once and [destroy] when the ad is done with.
 */
abstract class CloudXNativeAdAdapter {
    /** The thread [load] is called on. */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    /** Called once the rendered ad is in a banner ad view container. */
    open fun onAttachedToAdViewContainer() {}

    abstract fun destroy()
}

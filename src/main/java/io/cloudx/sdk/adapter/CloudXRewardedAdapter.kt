/*
 * Base for a rewarded adapter. The SDK reads the two thread properties to dispatch load and show.
 * The adapter reports each outcome, including the reward, through the listener its factory
 * received in CloudXRewardedAdapterParams.
 */
package io.cloudx.sdk.adapter

/**
 * A rewarded ad from one bid: loaded once, shown at most once, then destroyed.
 */
abstract class CloudXRewardedAdapter {
    /** The thread [load] is called on. */
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    /** The thread [show] is called on. */
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    abstract fun show(params: CloudXAdapterShowParams)

    abstract fun isAdReady(): Boolean

    abstract fun destroy()
}

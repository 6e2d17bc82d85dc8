/*
 * Optional interface that an ad view adapter implements next to the base class.
 */
package io.cloudx.sdk.adapter

/**
 * Implemented by a [CloudXAdViewAdapter] that wants to know when its view becomes visible. The SDK
 * then orders attach, visible, suspend and destroy calls on one queue.
 */
interface CloudXAdViewForegroundListener {
    fun onVisibleInAdViewContainer()
}

/*
 * Implements an interstitial adapter that never loads or shows anything. Both calls report the
 * constructor's error to the constructor's listener synchronously, on the calling thread, so
 * whoever waits on the listener still gets an end result.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Stands in for a network that cannot serve an app-open placement: every load and show fails
 * with [error] through [listener].
 */
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError,
) : CloudXInterstitialAdapter() {

    override fun load(params: CloudXAdapterLoadParams) {
        listener.onAdError(error)
    }

    override fun show(params: CloudXAdapterShowParams) {
        listener.onAdError(error)
    }

    /**
     * Always false, since no load ever succeeds.
     */
    override fun isAdReady(): Boolean = false

    /**
     * Holds no resources, so teardown does nothing and can run any number of times.
     */
    override fun destroy() = Unit
}

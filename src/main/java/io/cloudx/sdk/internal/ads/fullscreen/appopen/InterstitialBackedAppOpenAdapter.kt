/*
 * Adapts interstitial adapters to the app-open interface in both directions. The adapter class
 * forwards every app-open call, thread requirements included, to a wrapped interstitial adapter.
 * The extension turns an app-open listener into an interstitial listener so the wrapped adapter's
 * callbacks reach it. An interstitial adapter built with the converted listener and wrapped in
 * InterstitialBackedAppOpenAdapter therefore behaves as an app-open adapter from load through
 * destroy.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Serves an app-open placement with an interstitial adapter, for networks (and the CloudX
 * renderer) that have no app-open adapter of their own.
 */
internal class InterstitialBackedAppOpenAdapter(
    private val interstitialAdapter: CloudXInterstitialAdapter,
) : CloudXAppOpenAdapter() {

    /**
     * Read through on every access, so load and show are scheduled on whatever thread the wrapped
     * adapter asks for at that moment.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement
        get() = interstitialAdapter.loadThreadRequirement

    override val showThreadRequirement: CloudXAdapterThreadRequirement
        get() = interstitialAdapter.showThreadRequirement

    override fun load(params: CloudXAdapterLoadParams) = interstitialAdapter.load(params)

    override fun show(params: CloudXAdapterShowParams) = interstitialAdapter.show(params)

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    override fun destroy() = interstitialAdapter.destroy()
}

/**
 * Passes an interstitial adapter's callbacks on to this app-open listener unchanged.
 */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener {
    // Captured under its own name because inside the object expression `this` means the anonymous
    // listener, not the receiving app-open listener.
    val appOpenListener = this
    return object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) = appOpenListener.onAdLoaded(extraInfo)
        override fun onAdDisplayed(extraInfo: Bundle?) = appOpenListener.onAdDisplayed(extraInfo)
        override fun onAdImpression(extraInfo: Bundle?) = appOpenListener.onAdImpression(extraInfo)
        override fun onAdClicked(extraInfo: Bundle?) = appOpenListener.onAdClicked(extraInfo)
        override fun onAdHidden(extraInfo: Bundle?) = appOpenListener.onAdHidden(extraInfo)
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = appOpenListener.onAdError(error, extraInfo)
    }
}

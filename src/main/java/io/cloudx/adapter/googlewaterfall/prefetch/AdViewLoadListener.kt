/*
 * Turns the ad view's load events into worker callbacks. It passes the loader itself so the
 * worker's identity check can match it, along with the Google response details read from the view
 * or the error.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import io.cloudx.adapter.googlecommon.AdLoadCallbacks

/** Reports the load of [loader]'s ad view to [callbacks]. */
internal class AdViewLoadListener(
    private val callbacks: AdLoadCallbacks<in BaseAdView>,
    private val loader: AdViewLoader,
) : AdListener() {
    override fun onAdLoaded() {
        callbacks.onLoaded(loader, loader.adView, AdapterResponseReader.extract(loader.adView.responseInfo))
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        callbacks.onFailed(loader, toLoadErrorKind(error.code), AdapterResponseReader.extract(error.responseInfo))
    }
}

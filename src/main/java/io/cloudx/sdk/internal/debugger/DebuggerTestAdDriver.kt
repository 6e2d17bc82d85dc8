/*
 * Runs one debugger test ad for a single configured ad unit. load() picks a path by the unit's
 * type: a fullscreen ad, a banner or MREC view placed in adViewContainer, or a native loader. Each
 * path registers a listener that forwards SDK callbacks to DebuggerTestAdController. The
 * controller can block loads and shows through onLoadRequested and onShowRequested, and it
 * receives load, display, click and reward events. The driver holds at most one fullscreen ad, one
 * ad view and one native loader with its last ad; destroy() releases all of them and then resets
 * the controller.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.config.Config

/**
 * adViewFactory builds a CXAdView by default; passing another function lets loadAdView create a
 * different CloudXAdView without other changes.
 */
internal class DebuggerTestAdDriver(
    private val context: Context,
    val adUnit: Config.AdUnit,
    private val adViewContainer: ViewGroup,
    val controller: DebuggerTestAdController,
    private val adViewFactory: (Context, String, AdType.AdView) -> CloudXAdView = { viewContext, id, type ->
        CXAdView(viewContext, id, type)
    }
) {
    // Set on the first fullscreen load and reused after that; show() does nothing while it is
    // null, so a fullscreen load must come before any show.
    private var fullscreenAd: CloudXFullscreenAd<*>? = null
    private var adView: CloudXAdView? = null
    private var nativeLoader: CloudXNativeAdLoader? = null
    // Last native ad delivered by nativeListener, kept so loadNative can release it through the
    // loader before loading again.
    private var nativeAd: CloudXAd? = null

    // True only for the three fullscreen unit types, which are the types load() sends to
    // fullscreen() and the only ones show() can act on.
    val isShowable: Boolean = when (adUnit) {
        is Config.AdUnit.Interstitial,
        is Config.AdUnit.AppOpen,
        is Config.AdUnit.Rewarded -> true

        else -> false
    }

    // Every unit except Native counts as renderable; it is computed once because adUnit never
    // changes.
    val isRenderable: Boolean = adUnit !is Config.AdUnit.Native

    fun load() {
        // When the controller refuses, nothing is created or requested.
        if (!controller.onLoadRequested()) {
            return
        }
        when (adUnit) {
            is Config.AdUnit.Interstitial,
            is Config.AdUnit.AppOpen,
            is Config.AdUnit.Rewarded -> fullscreen().load()

            is Config.AdUnit.AdView -> loadAdView(adUnit)
            is Config.AdUnit.Native -> loadNative()
        }
    }

    fun show(activity: Activity) {
        // This check runs before the controller is asked, so a unit that never loaded a fullscreen
        // ad never reaches onShowRequested.
        if (fullscreenAd == null) {
            return
        }
        if (!controller.onShowRequested()) {
            return
        }
        fullscreenAd?.show(activity)
    }

    fun destroy() {
        // Each reference is cleared after release, so a later load() creates fresh objects; the ad
        // view is also removed from the container.
        fullscreenAd?.destroy()
        fullscreenAd = null
        destroyAdView()
        nativeLoader?.destroy()
        nativeLoader = null
        nativeAd = null
        // The controller is reset only after every ad object has been released.
        controller.reset()
    }

    // One listener serves all three fullscreen types; it passes true to onLoaded, while the view
    // and native listeners pass false, so the flag marks a fullscreen load.
    private val fullscreenListener = object :
        CloudXInterstitialListener,
        CloudXRewardedListener,
        CloudXAppOpenListener {

        override fun onAdLoaded(cloudXAd: CloudXAd) {
            controller.onLoaded(cloudXAd, true)
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            controller.onLoadFailed(cloudXError)
        }

        override fun onAdClicked(cloudXAd: CloudXAd) {
            controller.onClicked()
        }

        override fun onAdDisplayed(cloudXAd: CloudXAd) {
            controller.onDisplayed()
        }

        override fun onAdDisplayFailed(cloudXAd: CloudXAd, cloudXError: CloudXError) {
            controller.onDisplayFailed(cloudXError)
        }

        override fun onAdHidden(cloudXAd: CloudXAd) {
            controller.onHidden()
        }

        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) {
            controller.onRewarded(reward)
        }
    }

    private val adViewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) {
            controller.onLoaded(cloudXAd, false)
        }

        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) {
            controller.onLoadFailed(cloudXError)
        }

        override fun onAdClicked(cloudXAd: CloudXAd) {
            controller.onClicked()
        }

        override fun onAdExpanded(cloudXAd: CloudXAd) {
            controller.onExpanded()
        }

        override fun onAdCollapsed(cloudXAd: CloudXAd) {
            controller.onCollapsed()
        }
    }

    // Lazily creates the fullscreen ad for this unit and reuses it afterwards.
    private fun fullscreen(): CloudXFullscreenAd<*> {
        fullscreenAd?.let { return it }

        // Any other unit type throws IllegalStateException; load() calls this only for the three
        // fullscreen types.
        val created: CloudXFullscreenAd<*> = when (adUnit) {
            is Config.AdUnit.Interstitial -> CXInterstitialAd(adUnit.id).also {
                it.listener = fullscreenListener
            }

            is Config.AdUnit.AppOpen -> CXAppOpenAd(adUnit.id).also {
                it.listener = fullscreenListener
            }

            is Config.AdUnit.Rewarded -> CXRewardedAd(adUnit.id).also {
                it.listener = fullscreenListener
            }

            else -> error("Not a fullscreen ad unit: ${adUnit.id}")
        }
        fullscreenAd = created
        return created
    }

    private fun loadAdView(adUnit: Config.AdUnit.AdView) {
        // The earlier view is destroyed and removed first, so the container never holds more than
        // one test ad view.
        destroyAdView()
        // MREC units map to the MREC type; every other AdView unit is treated as a banner.
        val adType = when (adUnit) {
            is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
            else -> AdType.AdView.Banner
        }
        val createdAdView = adViewFactory(context, adUnit.id, adType)
        createdAdView.listener = adViewListener
        adView = createdAdView

        // The type's size is converted from dp to pixels; for a size of 320 by 50 at density 2.0,
        // the view is 640 by 100 px and the 16 dp margins become 32 px.
        val density = context.resources.displayMetrics.density
        val size = adType.size
        adViewContainer.addView(
            createdAdView,
            FrameLayout.LayoutParams(
                (size.w * density).toInt(),
                (size.h * density).toInt(),
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                val margin = (16 * density).toInt()
                setMargins(0, margin, 0, margin)
            }
        )
        // The ad view refuses load() while auto-refresh runs, so auto-refresh is stopped first and
        // the test ad loads once.
        if (!adUnit.autoRefreshDisabled) {
            createdAdView.stopAutoRefresh()
        }
        createdAdView.load()
    }

    private fun destroyAdView() {
        adView?.let { current ->
            current.destroy()
            adViewContainer.removeView(current)
        }
        adView = null
    }

    private val nativeListener = object : CloudXNativeAdListener {
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) {
            // Stored so the next loadNative call can destroy it through the loader.
            nativeAd = ad
            controller.onLoaded(ad, false)
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) {
            controller.onLoadFailed(error)
        }

        override fun onNativeAdClicked(ad: CloudXAd) {
            controller.onClicked()
        }

        override fun onNativeAdExpired(ad: CloudXAd) {
            controller.onExpired()
        }

        override fun onNativeAdClosed(ad: CloudXAd) {
            // A closed native ad is reported to the controller as hidden, the same event that
            // fullscreen ads send.
            controller.onHidden()
        }
    }

    // Reuses one loader and releases the previously loaded native ad before loading again.
    private fun loadNative() {
        val loader = nativeLoader ?: run {
            val created = CXNativeAdLoader(adUnit.id)
            created.nativeAdListener = nativeListener
            nativeLoader = created
            created
        }
        nativeAd?.let { loader.destroy(it) }
        nativeAd = null
        loader.loadAd()
    }
}

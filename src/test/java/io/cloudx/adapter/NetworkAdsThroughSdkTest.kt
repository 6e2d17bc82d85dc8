/*
 * Every test starts a StandInSdk after wiping the cached config and drives ads only through the
 * public CloudX factories, recording each listener callback as a short string in one shared list.
 * The helpers clear that list and load, then wait with StandInSdk.runUntil up to a time limit.
 * They show or click only when the load succeeded and return a copy to compare with the sequences
 * built by shown, clicked and rendered. The use block closes the SDK at the end of each test.
 */
package io.cloudx.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXNativeAdViewBinder
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.R
import io.cloudx.sdk.StandInSdk
import io.cloudx.sdk.internal.config.ConfigCacheStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A bid naming a network loads and shows through that network's adapter, from the SDK's public API. */
@RunWith(RobolectricTestRunner::class)
class NetworkAdsThroughSdkTest {

    /**
     * Shared by all listeners, so entry order is the order in which callbacks arrived across load,
     * revenue, click and show.
     */
    private val events = mutableListOf<String>()
    /**
     * Built on first use, then shared by every helper within the same test.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private val revenueListener = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) { events += "revenue ${cloudXAd.networkName}" }
    }

    /**
     * One object implements all three full-screen listener interfaces, so loadAndShow can attach
     * it whatever the ad's type.
     */
    private val fullscreenListener = object : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.networkName}" }
        // Only the error code is recorded, matching expectations like ADAPTER_INTERNAL_ERROR.
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code}" }
        override fun onAdDisplayed(cloudXAd: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(failedAd: CloudXAd, error: CloudXError) { events += "display failed ${error.code}" }
        override fun onAdHidden(cloudXAd: CloudXAd) { events += "hidden" }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) { events += "rewarded ${reward.amount}" }
    }

    private val adViewListener = object : CloudXAdViewListener {
        override fun onAdLoaded(cloudXAd: CloudXAd) { events += "loaded ${cloudXAd.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, cloudXError: CloudXError) { events += "failed ${cloudXError.code}" }
        override fun onAdClicked(cloudXAd: CloudXAd) { events += "clicked" }
        // Expand and collapse are ignored, so they never appear in the expected lists.
        override fun onAdExpanded(cloudXAd: CloudXAd) {}
        override fun onAdCollapsed(cloudXAd: CloudXAd) {}
    }

    private val nativeListener = object : CloudXNativeAdListener {
        override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { events += "loaded ${ad.networkName}" }
        override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { events += "failed ${error.code}" }
        override fun onNativeAdClicked(ad: CloudXAd) { events += "clicked" }
        override fun onNativeAdClosed(ad: CloudXAd) {}
        override fun onNativeAdExpired(ad: CloudXAd) {}
    }

    /** Loads [ad] and shows it once loaded; what its listeners heard. */
    private fun loadAndShow(ad: CloudXFullscreenAd<*>): List<String> {
        // Each branch smart-casts to a concrete ad type so the shared listener can be assigned
        // under that type's own listener type.
        when (ad) {
            is CloudXInterstitialAd -> ad.listener = fullscreenListener
            is CloudXRewardedAd -> ad.listener = fullscreenListener
            is CloudXAppOpenAd -> ad.listener = fullscreenListener
        }
        ad.revenueListener = revenueListener
        // Cleared after attaching listeners and before load, so only this ad's callbacks are
        // returned.
        events.clear()
        ad.load()
        // Waits for the first callback, loaded or failed, for at most 5 seconds.
        StandInSdk.runUntil(5_000) { events.isNotEmpty() }
        // A failed load skips show, so a no-fill returns just its failure entry, as the nofill
        // interstitial case expects.
        if (ad.isAdReady()) {
            ad.show(activity)
            // hidden is the last entry of a shown ad, so waiting for it also collects the display,
            // revenue, click and reward entries.
            StandInSdk.runUntil(5_000) { "hidden" in events }
        }
        ad.destroy()
        return events.toList()
    }

    /** Loads [adView] on screen and clicks the network's view in it; what its listeners heard. */
    private fun loadAndClick(adView: CloudXAdView): List<String> {
        adView.listener = adViewListener
        adView.revenueListener = revenueListener
        // Set as the activity's content so the ad view is attached to a window while it loads and
        // shows.
        activity.setContentView(adView)
        events.clear()
        adView.load()
        StandInSdk.runUntil(5_000) { events.isNotEmpty() }
        // Only a successful load goes on to wait for revenue and the click; a failure returns its
        // single entry.
        if (events.first().startsWith("loaded")) {
            // Revenue is awaited before clicking so the recorded order stays loaded, revenue,
            // clicked.
            StandInSdk.runUntil(2_000) { events.any { it.startsWith("revenue") } }
            // The first view in the tree with a click listener is taken as the network's ad view;
            // if there is none, no click happens and the wait ends without clicked.
            clickable(adView)?.performClick()
            StandInSdk.runUntil(2_000) { "clicked" in events }
        }
        adView.destroy()
        return events.toList()
    }

    /** Loads a native ad of [adUnitId] into a view on screen and clicks its title; what its listeners heard. */
    private fun loadRenderAndClick(adUnitId: String): List<String> {
        val loader = CloudX.createNativeAdLoader(adUnitId)
        loader.nativeAdListener = nativeListener
        loader.revenueListener = revenueListener
        // The binder maps only the title view, the one this helper reads and clicks.
        val binder = CloudXNativeAdViewBinder(R.layout.cloudx_native_in_ad_view_mrec, titleTextViewId = R.id.cloudx_native_title)
        val adView = CloudXNativeAdView(activity, binder)
        activity.setContentView(adView)
        events.clear()
        loader.loadAd(adView)
        StandInSdk.runUntil(5_000) { events.isNotEmpty() }
        if (events.first().startsWith("loaded")) {
            StandInSdk.runUntil(2_000) { events.any { it.startsWith("revenue") } }
            // The rendered title is recorded as an event so it lands between revenue and clicked.
            events += "title ${adView.titleView?.text}"
            adView.titleView?.performClick()
            StandInSdk.runUntil(2_000) { "clicked" in events }
        }
        loader.destroy()
        return events.toList()
    }

    /**
     * Depth-first, parent before children, returning the first view that has a click listener, or
     * null.
     */
    private fun clickable(view: View): View? = when {
        view.hasOnClickListeners() -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { clickable(view.getChildAt(it)) }
        else -> null
    }

    /** An SDK initialized as on a fresh install: a config cached by an earlier test names another server. */
    private fun freshSdk(): StandInSdk {
        // The wipe precedes construction of StandInSdk, so the new SDK starts without the earlier
        // cached config.
        ConfigCacheStore.instance(RuntimeEnvironment.getApplication()).wipe()
        return StandInSdk()
    }

    /** What the listeners hear from a full-screen ad of [network] that loads and is shown, clicked and closed. */
    private fun shown(network: String, reward: Int? = null) =
        listOfNotNull("loaded $network", "displayed", "revenue $network", "clicked", reward?.let { "rewarded $it" }, "hidden")

    /** What the listeners hear from a banner or MREC of [network] that loads, shows and is clicked. */
    private fun clicked(network: String) = listOf("loaded $network", "revenue $network", "clicked")

    /** What the listeners hear from a native ad of [network] that loads, renders and is clicked. */
    private fun rendered(network: String) = listOf("loaded $network", "revenue $network", "title Stand-in native ad", "clicked")

    /**
     * The body runs inside use, so the SDK is closed even when an assertion fails.
     */
    @Test
    fun bidMachineBidsLoadAndShowAsBannerMrecInterstitialRewardedAndAppOpen() = freshSdk().use {
        // Banner and MREC are expected to report the same loaded, revenue, clicked sequence.
        assertEquals(clicked("bidmachine"), loadAndClick(CloudX.createBanner(activity, "bidmachine-banner")))
        assertEquals(clicked("bidmachine"), loadAndClick(CloudX.createMREC(activity, "bidmachine-mrec")))
        assertEquals(shown("bidmachine"), loadAndShow(CloudX.createInterstitial("bidmachine-interstitial")))
        // With reward 5, listOfNotNull keeps the rewarded 5 entry just before hidden; without a
        // reward it drops that entry, leaving five entries.
        assertEquals(shown("bidmachine", reward = 5), loadAndShow(CloudX.createRewarded("bidmachine-rewarded")))
        // No app-open adapter: its interstitial serves the app-open ad unit.
        assertEquals(shown("bidmachine"), loadAndShow(CloudX.createAppOpen("bidmachine-app-open")))
    }

    @Test
    fun googleWaterfallInitializesFromTheAppManifestAndItsFillsLoadAndShow() = freshSdk().use {
        assertEquals(clicked("googleWaterfall"), loadAndClick(CloudX.createBanner(activity, "google-banner")))
        assertEquals(clicked("googleWaterfall"), loadAndClick(CloudX.createMREC(activity, "google-mrec")))
        // Rewarded units are expected to grant an amount of 5.
        assertEquals(shown("googleWaterfall", reward = 5), loadAndShow(CloudX.createRewarded("google-rewarded")))
        assertEquals(rendered("googleWaterfall"), loadRenderAndClick("google-native"))
    }

    @Test
    fun mintegralBidLoadsAndShowsAsAppOpen() = freshSdk().use {
        assertEquals(shown("mintegral"), loadAndShow(CloudX.createAppOpen("mintegral-app-open")))
    }

    @Test
    fun molocoBidsLoadAndShowAsInterstitialAppOpenAndNativeAndANoFillIsReported() = freshSdk().use {
        assertEquals(shown("moloco"), loadAndShow(CloudX.createInterstitial("moloco-interstitial")))
        assertEquals(shown("moloco"), loadAndShow(CloudX.createAppOpen("moloco-app-open")))
        assertEquals(rendered("moloco"), loadRenderAndClick("moloco-native"))
        // A no-fill reaches the public listener as ADAPTER_INTERNAL_ERROR alone, because the
        // failed load skips show.
        assertEquals(listOf("failed ADAPTER_INTERNAL_ERROR"), loadAndShow(CloudX.createInterstitial("moloco-interstitial-nofill")))
    }

    @Test
    fun unityAdsBidsLoadAndShowAsBannerAndMrec() = freshSdk().use {
        assertEquals(clicked("unityads"), loadAndClick(CloudX.createBanner(activity, "unityads-banner")))
        assertEquals(clicked("unityads"), loadAndClick(CloudX.createMREC(activity, "unityads-mrec")))
    }

    @Test
    fun vungleBidLoadsAndRendersAsNative() = freshSdk().use {
        assertEquals(rendered("vungle"), loadRenderAndClick("vungle-native"))
    }
}

/*
 * Drives the waterfall adapter through the shared helpers initializeAdapter and adapterObject.
 * Initialization needs an application id in the manifest meta-data and a JSON list of placements
 * in the init extras. After that, the bid-request extras provider reports the cached fills for
 * each format as a JSON array under "fills". Factories for rewarded, native and banner adapters
 * are built with listeners that append strings to one events list, so each assertion checks both
 * which callbacks ran and their order. Revenue fields carried on an impression are folded into its
 * event string by paid().
 */
package io.cloudx.adapter.googlewaterfall

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import io.cloudx.adapter.adapterObject
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initializeAdapter
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallAdapterTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * One log shared by every listener in a test. Assertions compare the whole list, so a missing,
     * extra or reordered callback fails them; it is cleared between phases of a test.
     */
    private val events = mutableListOf<String>()
    private val network = AdNetwork.GoogleWaterfall

    /**
     * Returns "" when extras are null or lack valueMicros. Otherwise it returns a string with a
     * leading space, for example " 1000 USD gw-rewarded", so "impression" plus this reads
     * "impression 1000 USD gw-rewarded".
     */
    private fun paid(extras: Bundle?) = extras?.takeIf { it.containsKey("valueMicros") }
        ?.let { " ${it.getLong("valueMicros")} ${it.getString("currencyCode")} ${it.getString("adUnitId")}" }.orEmpty()

    private fun initialize(manifestMetaData: Bundle?): String {
        // The manifest meta-data is written on the shadowed package info, so the adapter's lookup
        // sees it. Passing null clears it, which the first initialization expects to fail on.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            manifestMetaData
        // One placement for each format, plus gw-banner-nofill, which the banner test expects to
        // load with ADAPTER_NO_FILL.
        val placements = """[
            {"adUnitId": "gw-rewarded", "format": "rewarded", "type": "gam"},
            {"adUnitId": "gw-native", "format": "native", "type": "admob"},
            {"adUnitId": "gw-banner", "format": "banner", "type": "admob"},
            {"adUnitId": "gw-banner-nofill", "format": "banner", "type": "admob"}
        ]"""
        // The result is the helper's string outcome, either "initialized" or "failed <code>".
        return initializeAdapter(network, bundleOf("googleWaterfallPlacements" to placements))
    }

    /**
     * fills only changes inside onExtrasProvided. If that callback does not arrive before
     * provideExtras returns, the result is the empty list.
     */
    private fun cachedFills(format: CloudXAdFormat): List<String> {
        var fills = emptyList<String>()
        adapterObject<CloudXAdapterBidRequestExtrasProvider>(network, "BidRequestExtrasProvider").provideExtras(
            AdapterParamsFactory.createBidExtrasParams(
                context, "unit-1", format, Bundle.EMPTY,
                object : CloudXAdapterBidExtrasListener {
                    override fun onExtrasProvided(extras: Bundle) {
                        // A missing "fills" key is read as an empty array, giving an empty list
                        // rather than an exception.
                        val json = JSONArray(extras.getString("fills") ?: "[]")
                        fills = (0 until json.length()).map { json.getJSONObject(it).getString("adUnitId") }
                    }

                    // A failed provision leaves fills as the empty list.
                    override fun onExtrasProvisionFailed(error: CloudXError) {}
                },
                "GoogleWaterfallExtras",
            )
        )
        return fills
    }

    @Test
    fun initializesFromTheManifestThenServesPrefetchedRewardedAndNativeAdsWithTheirRevenue() {
        // The order matters: without the manifest application id initialization fails, and the
        // same placements succeed once the id is present.
        assertEquals("failed ADAPTER_INVALID_CONFIGURATION", initialize(null))
        assertEquals("initialized", initialize(bundleOf("com.google.android.gms.ads.APPLICATION_ID" to "ca-app-pub-1~1")))
        // Right after initialization the rewarded placement already has a cached fill.
        assertEquals(listOf("gw-rewarded"), cachedFills(CloudXAdFormat.REWARDED))

        // The ad_unit_id in the server extras names the same ad unit as the bid's adm.
        val rewarded = adapterObject<CloudXRewardedAdapterFactory>(network, "RewardedFactory").create(
            AdapterParamsFactory.createRewardedParams(
                context, "rewarded-1", "gw-rewarded", bundleOf("ad_unit_id" to "gw-rewarded"), emptyMap(),
                CloudXReward("coins", 10),
                object : CloudXRewardedAdapterListener {
                    override fun onAdLoaded(creativeExtras: Bundle?) { events += "loaded" }
                    override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
                    override fun onAdImpression(extraInfo: Bundle?) { events += "impression${paid(extraInfo)}" }
                    override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
                    override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) { events += "rewarded ${reward.amount}" }
                    override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
                    override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
                },
                "GoogleWaterfallRewardedAdapter",
            )
        )
        // show() follows load() directly. idleMain drains the main looper, so callbacks queued by
        // either call have run before the log is checked.
        rewarded.load(AdapterParamsFactory.createLoadParams())
        rewarded.show(AdapterParamsFactory.createShowParams(Robolectric.buildActivity(Activity::class.java).setup().get()))
        idleMain()
        assertEquals(
            listOf("loaded", "displayed", "impression 1000 USD gw-rewarded", "clicked", "rewarded 10", "hidden"),
            events,
        )
        // The served fill was taken out and the next one loaded in its place.
        assertEquals(listOf("gw-rewarded"), cachedFills(CloudXAdFormat.REWARDED))

        // Clearing the log means the native assertion sees only native events.
        events.clear()
        var loadedAd: CloudXNativeAd? = null
        adapterObject<CloudXNativeAdAdapterFactory>(network, "NativeFactory").create(
            AdapterParamsFactory.createNativeParams(
                context, "native-1", "gw-native", bundleOf("ad_unit_id" to "gw-native"), emptyMap(),
                object : CloudXNativeAdAdapterListener {
                    override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
                        events += "loaded ${nativeAd.title}"
                        loadedAd = nativeAd
                    }
                    override fun onAdImpression(extraInfo: Bundle?) { events += "impression${paid(extraInfo)}" }
                    override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
                    override fun onAdClosed(extraInfo: Bundle?) {}
                    override fun onAdExpired(extraInfo: Bundle?) {}
                    override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
                },
                "GoogleWaterfallNativeAdapter",
            )
        ).load(AdapterParamsFactory.createLoadParams())
        val title = TextView(context)
        // Registering the title view and its container triggers the impression. The click on that
        // registered view then reports "clicked".
        loadedAd!!.prepareForInteraction(listOf(title), FrameLayout(context).apply { addView(title) })
        title.performClick()
        assertEquals(listOf("loaded Stand-in native ad", "impression 1000 USD gw-native", "clicked"), events)
    }

    @Test
    fun aBannerBidMustNameAProvisionedAdUnitThatHasAFill() {
        assertEquals("initialized", initialize(bundleOf("com.google.android.gms.ads.APPLICATION_ID" to "ca-app-pub-1~1")))
        var loadedView: View? = null
        val listener = object : CloudXAdViewAdapterListener {
            override fun onAdLoaded(view: View, extraInfo: Bundle?) { events += "loaded"; loadedView = view }
            override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
            override fun onAdImpression(extraInfo: Bundle?) { events += "impression${paid(extraInfo)}" }
            override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
            override fun onAdHidden(extraInfo: Bundle?) {}
            override fun onAdExpanded(extraInfo: Bundle?) {}
            override fun onAdCollapsed(extraInfo: Bundle?) {}
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
        }
        // The helper's adm is the bid's ad unit, and its serverExtras must carry a matching
        // ad_unit_id; each call loads straight away into the shared listener.
        fun load(adm: String, serverExtras: Bundle) = adapterObject<CloudXAdViewAdapterFactory>(network, "AdViewFactory").create(
            AdapterParamsFactory.createAdViewParams(
                context, "banner-1", adm, serverExtras, emptyMap(), CloudXAdViewSize.standard, listener, "GoogleWaterfallAdViewAdapter",
            )
        ).load(AdapterParamsFactory.createLoadParams())

        // The first three calls are rejected with ADAPTER_INVALID_SERVER_EXTRAS: the first has no
        // ad_unit_id, the second names a different unit than adm, and the third uses gw-other,
        // which is not a provisioned placement. The fourth passes those checks but gets
        // ADAPTER_NO_FILL.
        load("gw-banner", Bundle.EMPTY)
        load("gw-banner", bundleOf("ad_unit_id" to "gw-other"))
        load("gw-other", bundleOf("ad_unit_id" to "gw-other"))
        load("gw-banner-nofill", bundleOf("ad_unit_id" to "gw-banner-nofill"))
        // List(3) builds the three identical rejections, and the no-fill error is appended as the
        // fourth entry.
        assertEquals(List(3) { "error ADAPTER_INVALID_SERVER_EXTRAS" } + "error ADAPTER_NO_FILL", events)

        events.clear()
        load("gw-banner", bundleOf("ad_unit_id" to "gw-banner"))
        // The loaded view is put into an activity before the click. No "displayed" entry is
        // expected for this banner.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(loadedView)
        loadedView!!.performClick()
        assertEquals(listOf("loaded", "impression 1000 USD gw-banner", "clicked"), events)
    }
}

/*
 * Checks the interstitial and native adapters for this network. Initialization needs app_key. Bids
 * need placement_id in their server extras, which the shared serverExtras fixture supplies. Both
 * tests record callbacks in one events list. The native test also shows how the
 * "cloudx_is_native_in_ad_view" local extra moves the impression from binding to attaching, and
 * how destroy() expires the ad so it can no longer bind.
 */
package io.cloudx.adapter.moloco

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import io.cloudx.adapter.adapterObject
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initializeAdapter
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MolocoAdapterTest {

    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * These are the valid init extras and bid extras that both tests reuse.
     */
    private val initData = bundleOf("app_key" to "key-1")
    private val serverExtras = bundleOf("placement_id" to "placement-1")

    @Test
    fun initializesOnItsAppKeyThenAnInterstitialBidLoadsAndShows() {
        // Empty init extras are rejected with ADAPTER_INVALID_SERVER_EXTRAS. The same call with
        // app_key succeeds.
        assertEquals("failed ADAPTER_INVALID_SERVER_EXTRAS", initializeAdapter(AdNetwork.Moloco, Bundle.EMPTY))
        assertEquals("initialized", initializeAdapter(AdNetwork.Moloco, initData))

        val listener = object : CloudXInterstitialAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) { events += "loaded" }
            override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
            override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
            override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
            override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
        }
        fun interstitial(serverExtras: Bundle) = adapterObject<CloudXInterstitialAdapterFactory>(AdNetwork.Moloco, "InterstitialFactory").create(
            AdapterParamsFactory.createInterstitialParams(context, "interstitial-1", "bid-1", serverExtras, emptyMap(), listener, "MolocoInterstitialAdapter")
        )
        // This throwaway adapter has no placement_id, so its error comes first in the expected
        // log. Its error shares the same listener and log as the valid adapter loaded next.
        interstitial(Bundle.EMPTY).load(AdapterParamsFactory.createLoadParams())
        val adapter = interstitial(serverExtras)
        adapter.load(AdapterParamsFactory.createLoadParams())
        idleMain()
        // isAdReady is checked only after idleMain has let the load finish.
        assertTrue(adapter.isAdReady())
        adapter.show(AdapterParamsFactory.createShowParams(Robolectric.buildActivity(Activity::class.java).setup().get()))
        idleMain()
        assertEquals(
            listOf("error ADAPTER_INVALID_SERVER_EXTRAS", "loaded", "displayed", "impression", "clicked", "hidden"),
            events,
        )
    }

    @Test
    fun aNativeAdInAnAdViewReportsItsImpressionOnAttachAnyOtherWhenBound() {
        assertEquals("initialized", initializeAdapter(AdNetwork.Moloco, initData))
        var loadedAd: CloudXNativeAd? = null
        val listener = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) { events += "loaded ${nativeAd.title}"; loadedAd = nativeAd }
            override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
            override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
            override fun onAdClosed(extraInfo: Bundle?) {}
            override fun onAdExpired(extraInfo: Bundle?) {}
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
        }
        // Creates a native adapter with the given local extras, loads it and drains the looper.
        // loadedAd is reassigned to whichever ad loaded last.
        fun native(localExtras: Map<String, Any?>) = adapterObject<CloudXNativeAdAdapterFactory>(AdNetwork.Moloco, "NativeFactory").create(
            AdapterParamsFactory.createNativeParams(context, "native-1", "bid-1", serverExtras, localExtras, listener, "MolocoNativeAdapter")
        ).also { it.load(AdapterParamsFactory.createLoadParams()); idleMain() }
        // Returns whether prepareForInteraction accepted the views. It clicks the title either
        // way, so the click is attempted even when binding fails.
        fun bind(): Boolean {
            val title = TextView(context)
            return loadedAd!!.prepareForInteraction(listOf(title), FrameLayout(context).apply { addView(title) })
                .also { title.performClick() }
        }

        // With the in-ad-view flag, binding reports only the click. The impression waits for
        // onAttachedToAdViewContainer, which is why "clicked" comes before "impression".
        val inAdView = native(mapOf("cloudx_is_native_in_ad_view" to true))
        assertTrue(bind())
        inAdView.onAttachedToAdViewContainer()
        assertEquals(listOf("loaded Stand-in native ad", "clicked", "impression"), events)

        events.clear()
        // Without the flag, attaching reports nothing. The impression comes at binding time,
        // before the click.
        val standalone = native(emptyMap())
        standalone.onAttachedToAdViewContainer()
        assertTrue(bind())
        assertEquals(listOf("loaded Stand-in native ad", "impression", "clicked"), events)

        // After destroy() the ad is expired, and binding the same ad again returns false.
        standalone.destroy()
        assertTrue(loadedAd!!.isExpired())
        assertFalse(bind())
    }
}

/*
 * Checks the native adapter for this network. Initialization needs app_id. Every bid carries
 * placement_id, and its adm selects the case: "nofill" fails with ADAPTER_NO_FILL, while other
 * markup loads an ad with a title and creative id. Binding views reports the impression, and a tap
 * on a bound view reports the click. destroy() expires the ad so it can no longer be bound.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import io.cloudx.adapter.adapterObject
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initializeAdapter
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {

    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private var loadedAd: CloudXNativeAd? = null

    private val listener = object : CloudXNativeAdAdapterListener {
        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            // The loaded entry joins the ad title with the creative_id; for placement-1 the test
            // expects crv-placement-1.
            events += "loaded ${nativeAd.title} ${extraInfo?.getString("creative_id")}"
            loadedAd = nativeAd
        }
        override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
        override fun onAdClosed(extraInfo: Bundle?) {}
        override fun onAdExpired(extraInfo: Bundle?) {}
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
    }

    /**
     * Only adm varies between calls, and each call loads and drains the looper before returning.
     */
    private fun native(adm: String) = adapterObject<CloudXNativeAdAdapterFactory>(AdNetwork.Vungle, "NativeFactory").create(
        AdapterParamsFactory.createNativeParams(
            context, "native-1", adm, bundleOf("placement_id" to "placement-1"), emptyMap(), listener, "VungleNativeAdapter",
        )
    ).also { it.load(AdapterParamsFactory.createLoadParams()); idleMain() }

    @Test
    fun initializesOnItsAppIdThenANativeBidLoadsReportsItsEventsAndExpiresOnDestroy() {
        assertEquals("failed ADAPTER_INVALID_SERVER_EXTRAS", initializeAdapter(AdNetwork.Vungle, Bundle.EMPTY))
        assertEquals("initialized", initializeAdapter(AdNetwork.Vungle, bundleOf("app_id" to "app-1")))

        // This no-fill load's error is the first entry in the expected log.
        native("nofill")
        val adapter = native("markup-1")
        val title = TextView(context)
        // Binding must succeed. idleMain then runs anything queued by binding, so the impression
        // is logged before the click.
        assertTrue(loadedAd!!.prepareForInteraction(listOf(title), FrameLayout(context).apply { addView(title) }))
        idleMain()
        title.performClick()
        assertEquals(
            listOf("error ADAPTER_NO_FILL", "loaded Stand-in native ad crv-placement-1", "impression", "clicked"),
            events,
        )

        // After destroy() the ad reports itself expired, and binding fails even with a fresh
        // container.
        adapter.destroy()
        assertTrue(loadedAd!!.isExpired())
        assertFalse(loadedAd!!.prepareForInteraction(listOf(title), FrameLayout(context)))
    }
}

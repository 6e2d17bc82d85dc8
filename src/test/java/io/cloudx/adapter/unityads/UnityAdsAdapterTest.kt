/*
 * Checks the banner adapter for this network. Initialization needs game_id, and a banner bid needs
 * placement_id in its server extras. The @Before step resets the Initializer's private initialized
 * flag through reflection before each test, so the failing first initialization is really
 * evaluated. Every callback appends to one log, and the last loaded view is kept so it can be put
 * in a window and clicked.
 */
package io.cloudx.adapter.unityads

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import io.cloudx.adapter.adapterObject
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initializeAdapter
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnityAdsAdapterTest {

    private val events = mutableListOf<String>()
    /**
     * This holds the view from the most recent onAdLoaded and stays null until a load succeeds.
     */
    private var loadedView: View? = null

    private val listener = object : CloudXAdViewAdapterListener {
        override fun onAdLoaded(view: View, extraInfo: Bundle?) { events += "loaded"; loadedView = view }
        override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) {}
        override fun onAdExpanded(extraInfo: Bundle?) {}
        override fun onAdCollapsed(extraInfo: Bundle?) {}
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
    }

    /**
     * The helper builds a standard-size banner adapter and starts its load at once.
     */
    private fun loadBanner(adm: String, serverExtras: Bundle) = adapterObject<CloudXAdViewAdapterFactory>(AdNetwork.UnityAds, "AdViewFactory").create(
        AdapterParamsFactory.createAdViewParams(
            RuntimeEnvironment.getApplication(), "banner-1", adm, serverExtras, emptyMap(), CloudXAdViewSize.standard, listener, "UnityAdsAdViewAdapter",
        )
    ).load(AdapterParamsFactory.createLoadParams())

    /** The adapter stays initialized for the process: an earlier test through the SDK may have initialized it. */
    @Before
    fun uninitialized() {
        (Initializer.javaClass.getDeclaredField("initialized").apply { isAccessible = true }.get(Initializer) as AtomicBoolean).set(false)
    }

    @Test
    fun initializesOnItsGameIdThenABannerBidLoadsAndShows() {
        // Initialization order matters: empty extras fail, and game_id alone then succeeds.
        assertEquals("failed ADAPTER_INVALID_SERVER_EXTRAS", initializeAdapter(AdNetwork.UnityAds, Bundle.EMPTY))
        assertEquals("initialized", initializeAdapter(AdNetwork.UnityAds, bundleOf("game_id" to "game-1")))

        // The first load has no placement_id and is rejected. The second uses the "nofill" adm and
        // is expected to report ADAPTER_INTERNAL_ERROR rather than a no-fill code.
        loadBanner("markup-1", Bundle.EMPTY)
        loadBanner("nofill", bundleOf("placement_id" to "banner-placement"))
        idleMain()
        assertEquals(listOf("error ADAPTER_INVALID_SERVER_EXTRAS", "error ADAPTER_INTERNAL_ERROR"), events)

        events.clear()
        loadBanner("markup-1", bundleOf("placement_id" to "banner-placement"))
        idleMain()
        // Putting the view into a shown activity comes before the click. The expected log includes
        // displayed and impression ahead of clicked.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(loadedView)
        loadedView!!.performClick()
        assertEquals(listOf("loaded", "displayed", "impression", "clicked"), events)
    }
}

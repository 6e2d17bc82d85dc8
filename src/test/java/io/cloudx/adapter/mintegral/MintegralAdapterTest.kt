/*
 * Checks the app-open adapter for this network, reached through adapterObject. Initialization
 * needs both app_id and app_key in its extras, and a bid needs ad_unit_id in its server extras. A
 * valid bid loads, reports a creative id, and on show goes through displayed, impression, click
 * and hidden. Afterwards the activity's content view has the same number of children as before
 * show, so whatever the show added has been removed.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.os.bundleOf
import io.cloudx.adapter.adapterObject
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initializeAdapter
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {

    private val events = mutableListOf<String>()

    private val listener = object : CloudXAppOpenAdapterListener {
        // The loaded event records the creative_id from the extras. The expected value crv-unit-1
        // carries the ad unit id unit-1.
        override fun onAdLoaded(extraInfo: Bundle?) { events += "loaded ${extraInfo?.getString("creative_id")}" }
        override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
    }

    private fun appOpen(serverExtras: Bundle) = adapterObject<CloudXAppOpenAdapterFactory>(AdNetwork.Mintegral, "AppOpenFactory").create(
        AdapterParamsFactory.createAppOpenParams(
            RuntimeEnvironment.getApplication(), "app-open-1", "token-1", serverExtras, emptyMap(), listener, "MintegralAppOpenAdapter",
        )
    )

    @Test
    fun initializesOnItsAppIdAndKeyThenAnAppOpenBidLoadsAndShowsInAnOverlayItRemoves() {
        // app_key is missing here, so initialization fails. The next call has both keys and
        // succeeds.
        assertEquals("failed ADAPTER_INVALID_SERVER_EXTRAS", initializeAdapter(AdNetwork.Mintegral, bundleOf("app_id" to "app-1")))
        assertEquals("initialized", initializeAdapter(AdNetwork.Mintegral, bundleOf("app_id" to "app-1", "app_key" to "key-1")))

        // Without ad_unit_id the load fails. The log is checked without idling the looper, so this
        // error is reported before load() returns.
        appOpen(bundleOf("placement_id" to "placement-1")).load(AdapterParamsFactory.createLoadParams())
        assertEquals(listOf("error ADAPTER_INVALID_SERVER_EXTRAS"), events)

        events.clear()
        val adapter = appOpen(bundleOf("placement_id" to "placement-1", "ad_unit_id" to "unit-1"))
        adapter.load(AdapterParamsFactory.createLoadParams())
        idleMain()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The child count is taken before show. Comparing it afterwards checks that the content
        // view is left as it was.
        val childrenBefore = content.childCount
        adapter.show(AdapterParamsFactory.createShowParams(activity))
        idleMain()
        assertEquals(listOf("loaded crv-unit-1", "displayed", "impression", "clicked", "hidden"), events)
        assertEquals(childrenBefore, content.childCount)
    }
}

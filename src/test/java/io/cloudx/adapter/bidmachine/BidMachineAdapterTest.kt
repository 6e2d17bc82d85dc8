/*
 * Exercises the BidMachine adapter directly, below the SDK: its initializer, a rewarded adapter
 * built by the RewardedFactory object, and two internal helpers for banner sizes and the
 * reward-on-grant flag. The rewarded listener records each callback as a short string in one list,
 * so a test can compare the whole ordered sequence after idling the main looper.
 */
package io.cloudx.adapter.bidmachine

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import io.cloudx.adapter.adapterObject
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initializeAdapter
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.bidmachine.banner.BannerSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidMachineAdapterTest {

    private val events = mutableListOf<String>()

    private val listener = object : CloudXRewardedAdapterListener {
        // The creative_id extra is recorded to show which payload the loaded creative came from.
        override fun onAdLoaded(creativeExtras: Bundle?) { events += "loaded ${creativeExtras?.getString("creative_id")}" }
        override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) { events += "rewarded ${reward.amount}" }
        override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
    }

    /**
     * Every rewarded adapter here uses ad unit rewarded-1, a reward of 10 coins and
     * reward-on-grant set to a Boolean true, the only value rewardOnGrant accepts; only the adm
     * payload varies.
     */
    private fun rewarded(adm: String) = adapterObject<CloudXRewardedAdapterFactory>(AdNetwork.BidMachine, "RewardedFactory").create(
        AdapterParamsFactory.createRewardedParams(
            context = RuntimeEnvironment.getApplication(),
            adUnitId = "rewarded-1",
            adm = adm,
            serverExtras = Bundle.EMPTY,
            localExtras = mapOf("cloudx_reward_on_grant" to true),
            reward = CloudXReward("coins", 10),
            listener = listener,
            component = "BidMachineRewardedAdapter",
        )
    )

    @Test
    fun initializesOnItsAppIdThenARewardedBidLoadsAndShowsWithOneReward() {
        // Without appID in the server extras initialization fails; with it, it succeeds.
        assertEquals("failed ADAPTER_INVALID_SERVER_EXTRAS", initializeAdapter(AdNetwork.BidMachine, Bundle.EMPTY))
        assertEquals("initialized", initializeAdapter(AdNetwork.BidMachine, bundleOf("appID" to "source-1")))

        val adapter = rewarded("payload-1")
        adapter.load(AdapterParamsFactory.createLoadParams())
        idleMain()
        // Payload payload-1 loads creative crv-payload-1, so the recorded creative id traces back
        // to the adm.
        assertEquals(listOf("loaded crv-payload-1"), events)
        assertTrue(adapter.isAdReady())

        adapter.show(AdapterParamsFactory.createShowParams(Robolectric.buildActivity(Activity::class.java).setup().get()))
        idleMain()
        // One show yields the full sequence with a single rewarded 10, the reward configured in
        // rewarded.
        assertEquals(
            listOf("loaded crv-payload-1", "displayed", "impression", "clicked", "rewarded 10", "hidden"),
            events,
        )
        // Showing uses the ad up: isAdReady turns false after it is hidden.
        assertFalse(adapter.isAdReady())

        events.clear()
        // The nofill payload makes load fail with ADAPTER_NO_FILL and no loaded entry.
        rewarded("nofill").load(AdapterParamsFactory.createLoadParams())
        idleMain()
        assertEquals(listOf("error ADAPTER_NO_FILL"), events)
    }

    @Test
    fun onlyTheBannerAndMrecSizesMapToBidMachineSizes() {
        // CloudXAdViewSize.standard maps to 320x50 and 300x250 to the MREC size, while 728x90 has
        // no mapping and gives null.
        assertEquals(BannerSize.Size_320x50, CloudXAdViewSize.standard.toBidMachineSize())
        assertEquals(BannerSize.Size_300x250, CloudXAdViewSize(300, 250).toBidMachineSize())
        assertNull(CloudXAdViewSize(728, 90).toBidMachineSize())
    }

    @Test
    fun onlyABooleanTrueTurnsRewardOnGrantOn() {
        assertTrue(mapOf("cloudx_reward_on_grant" to true).rewardOnGrant())
        // The string "true" and a missing key both count as off.
        assertFalse(mapOf("cloudx_reward_on_grant" to "true").rewardOnGrant())
        assertFalse(emptyMap<String, Any?>().rewardOnGrant())
    }
}

/*
 * Wraps a BidMachine rewarded ad behind the CloudX rewarded adapter contract. load checks SDK
 * state and the bid payload, builds a request through the injectable factory, then creates the ad,
 * attaches a fresh listener and starts loading; show and isAdReady read the stored ad. The
 * listener object turns BidMachine callbacks into CloudX listener calls, and each callback is
 * dropped once destroy has set the shared destroyed flag. Whether the reward goes out in
 * onAdRewarded or onAdClosed depends on rewardOnGrant and the server extras, and it is forwarded
 * at most once per loaded ad.
 */
package io.cloudx.adapter.bidmachine

import android.content.Context
import android.os.Bundle
import io.bidmachine.BidMachine
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BidMachine Rewarded Adapter - loads a [RewardedAd] from the bid payload in [adm].
 *
 * Showing is refused once the ad reports [RewardedAd.isExpired].
 */
internal class BidMachineRewardedAdapter(
    private val context: Context,
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    @Volatile private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean,
    private val createAd: (Context) -> RewardedAd = ::RewardedAd,
    private val createRequest: (String) -> RewardedRequest = { payload ->
        RewardedRequest.Builder()
            .setBidPayload(payload)
            .build()
    },
) : CloudXRewardedAdapter() {

    // Set in load before the network request begins, so show and isAdReady may see an ad that is
    // still loading and rely on canShow; reset to null by destroy.
    private var ad: RewardedAd? = null

    // Read from BidMachine callback threads, hence volatile; once set it is never reset, so every
    // later callback and isAdReady call is short-circuited.
    @Volatile
    private var destroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        // Both guards report through the listener and return before any request or ad is created.
        if (!BidMachine.isInitialized()) {
            val msg = "BidMachine SDK not initialized"
            logger.e(msg)
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(msg))
            return
        }

        // Only an empty payload is rejected; a whitespace-only adm passes on to the request
        // factory.
        if (adm.isEmpty()) {
            val msg = "BidMachine bid payload is empty"
            logger.e(msg)
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(msg))
            return
        }

        val request = createRequest(adm)

        // The request is already built, but if the params refuse to start a network request the
        // method returns with no ad created and no listener callback.
        if (!params.tryStartNetworkRequest()) return

        logger.d("Loading rewarded ad for BidMachine")
        // The listener is attached before load so no load callback is missed; each load gets a new
        // listener object, so reward state starts fresh per ad.
        val rewarded = createAd(context)
        ad = rewarded
        rewarded.setListener(createRewardedListener())
        rewarded.load(request)
    }

    override fun show(params: CloudXAdapterShowParams) {
        logger.d("Attempting to show rewarded ad for BidMachine")

        // The local copy lets the mutable field be smart-cast and keeps one instance through all
        // checks even if destroy clears the field meanwhile.
        val ad = ad
        if (ad == null) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("BidMachine rewarded ad not ready"))
            return
        }

        // Checked before canShow so an expired ad reports ADAPTER_AD_EXPIRED rather than the
        // generic not-ready error.
        if (ad.isExpired) {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("BidMachine rewarded ad expired"))
            return
        }

        if (ad.canShow()) {
            ad.show()
        } else {
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("BidMachine rewarded ad not ready"))
        }
    }

    override fun isAdReady(): Boolean {
        // Unlike show, this consults destroyed; a loaded ad that later expires also reports false.
        if (destroyed) return false
        val ad = ad
        return ad != null && ad.canShow() && !ad.isExpired
    }

    override fun destroy() {
        logger.d("Destroying rewarded ad for BidMachine")
        // Set first so callbacks arriving while the ad is torn down return early; then the ad
        // loses its listener and the CloudX listener is dropped.
        destroyed = true
        ad?.setListener(null)
        ad?.destroy()
        ad = null
        listener = null
    }

    private fun createRewardedListener(): RewardedListener {
        return object : RewardedListener {

            /** Whether BidMachine reported that the user earned the reward. */
            @Volatile
            private var hasGrantedReward = false
            /**
             * Makes grantReward forward at most once, even though both onAdRewarded and onAdClosed
             * may call it.
             */
            private val rewardForwarded = AtomicBoolean(false)

            override fun onAdLoaded(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded ad loaded for BidMachine")
                // Extras are null when the auction result or its creative id is missing or blank.
                listener?.onAdLoaded(creativeExtras = ad.auctionResult.creativeExtras())
            }

            override fun onAdLoadFailed(ad: RewardedAd, bmError: BMError) {
                if (destroyed) return
                logger.e("Rewarded ad failed to load for BidMachine: ${bmError.code} ${bmError.message}")
                listener?.onAdError(bmError.toCloudXError())
            }

            override fun onAdShowFailed(ad: RewardedAd, bmError: BMError) {
                if (destroyed) return
                logger.e("Rewarded ad show failed for BidMachine: ${bmError.code} ${bmError.message}")
                // Show failures always map to ADAPTER_DISPLAY_FAILED whatever the BidMachine code,
                // unlike load failures, which go through the code table.
                listener?.onAdError(bmError.toDisplayError())
            }

            override fun onAdImpression(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded ad displayed for BidMachine")
                // The single BidMachine impression callback drives both CloudX events, displayed
                // first.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded ad clicked for BidMachine")
                listener?.onAdClicked()
            }

            override fun onAdRewarded(ad: RewardedAd) {
                if (destroyed) return
                logger.d("Rewarded user earned reward for BidMachine")
                hasGrantedReward = true

                // With rewardOnGrant the reward is forwarded at once; otherwise it waits for
                // onAdClosed.
                if (rewardOnGrant) grantReward()
            }

            override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
                if (destroyed) return
                logger.d("Rewarded ad closed for BidMachine")

                // Example: rewardOnGrant false and a granted reward means it is forwarded here,
                // before onAdHidden. shouldAlwaysRewardUser forwards it even without a grant. With
                // rewardOnGrant true the reward already went out, so this call does nothing.
                if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) grantReward()

                listener?.onAdHidden()
            }

            override fun onAdExpired(ad: RewardedAd) {
                if (destroyed) return
                logger.w("BidMachine rewarded ad expired")
                listener?.onAdError(CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("BidMachine rewarded ad expired"))
            }

            // Forwards the reward to the listener at most once.
            private fun grantReward() {
                // compareAndSet lets only the first caller through, even if callbacks race on
                // different threads.
                if (rewardForwarded.compareAndSet(false, true)) {
                    logger.d("Rewarded user with reward for BidMachine")
                    listener?.onUserRewarded(reward)
                }
            }
        }
    }
}

/*
 * Rewarded counterpart of the native adapter. FullscreenServeHelper handles loading, readiness and
 * impression bookkeeping: it pulls a cached RewardedAd through the acquire lambda and reports back
 * through the FullscreenEmit methods this class implements. show attaches Google's full-screen and
 * paid-event callbacks, then displays the ad, and the spent ad is released after dismissal or a
 * failed show.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.rewarded.RewardedAd

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class GoogleWaterfallRewardedAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXRewardedAdapter(), FullscreenEmit {

    /**
     * acquire yields null both when no worker is registered and when the worker has nothing cached
     * for the unit.
     */
    private val helper = FullscreenServeHelper<RewardedAd>(
        adm = adm,
        serverExtras = serverExtras,
        logger = logger,
        acquire = { adUnitId ->
            WorkerHolder.get()?.acquireForLoad(adUnitId, RewardedAd::class.java)
        },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) = helper.load()

    /**
     * show works only after a successful load; otherwise it reports not-ready and leaves the
     * helper untouched.
     */
    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.ad
        if (ad == null) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded not ready")
            )
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = onDisplayed()
            override fun onAdClicked() = onClicked()
            // Google's impression only schedules a fallback; revenue arrives through the
            // paid-event listener set below.
            override fun onAdImpression() { helper.scheduleFallbackImpression() }
            // Passing false leaves a scheduled fallback impression in place after dismissal,
            // unlike destroy.
            override fun onAdDismissedFullScreenContent() { onHidden(); releaseSpentAd(cancelFallback = false) }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("show failed: ${error.message}"))
                releaseSpentAd(cancelFallback = false)
            }
        }
        ad.setOnPaidEventListener { adValue -> helper.onImpressionPaid(adValue) }
        // The reward given is always the one passed to the constructor, sent straight to the
        // listener.
        ad.show(params.activity) { listener?.onUserRewarded(reward) }
    }

    override fun isAdReady(): Boolean = helper.isAdReady

    /**
     * Detaches both Google callbacks first, so a released ad no longer calls back into this
     * adapter.
     */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.setOnPaidEventListener(null)
        helper.releaseSpentAd(cancelFallback)
    }

    override fun destroy() {
        // Here true, so a pending fallback impression is cancelled before the helper shuts down.
        releaseSpentAd(cancelFallback = true)
        helper.destroy()
        listener = null
    }

    /**
     * These FullscreenEmit methods forward to the listener and do nothing once destroy has nulled
     * it.
     */
    override fun onLoaded() { listener?.onAdLoaded(Bundle.EMPTY) }
    override fun onDisplayed() { listener?.onAdDisplayed() }
    override fun onImpression(extras: Bundle?) { listener?.onAdImpression(extras) }
    override fun onClicked() { listener?.onAdClicked() }
    override fun onHidden() { listener?.onAdHidden() }
    override fun onError(error: CloudXError) { listener?.onAdError(error) }

    internal fun setAdForTest(value: RewardedAd) = helper.setAdForTest(value)
}

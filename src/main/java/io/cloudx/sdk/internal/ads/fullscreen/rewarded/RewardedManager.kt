/*
 * Implements the public rewarded-ad interface by delegating loading, readiness checks, extra
 * parameters, showing and destruction to one FullscreenAdManager set up for the REWARDED format.
 * Listener assignments are copied into that manager, so both objects hold the same callbacks. Each
 * wrapper event passes through mapEvent: most become generic fullscreen events, while reward
 * events go straight to the rewarded listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class RewardedManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<RewardedWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null
) : CloudXRewardedAd {

    // The `= null` initializer writes the backing field without running the setter, so
    // fullscreenAdManager, which is declared later, is never touched during construction.
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // The mapper lambda's receiver is the wrapper event, which is handed to mapEvent; constructor
    // settings pass through unchanged.
    val fullscreenAdManager: FullscreenAdManager<RewardedWrapper, RewardedWrapperEvent> =
        FullscreenAdManager(
            loggerTag = "RewardedManager",
            adUnitId = adUnitId,
            adFormat = CloudXAdFormat.REWARDED,
            adLoader = adLoader,
            adEventMapper = { mapEvent(this) },
            showConfirmationTimeoutMs = showConfirmationTimeoutMs,
            cacheEnabledProvider = cacheEnabledProvider,
            fillSourceNotifier = fillSourceNotifier,
            maxConcurrentLoads = maxConcurrentLoads,
            preloadConfig = preloadConfig,
            liveSettings = liveSettings
        )

    /**
     * Maps [RewardedWrapperEvent] to [FullscreenAdEvent]. Rewarded-specific callbacks are forwarded.
     *
     * @param rewardedAdEvent Event from the rewarded wrapper.
     * @return Corresponding [FullscreenAdEvent], or null if the event was handled separately.
     */
    internal fun mapEvent(rewardedAdEvent: RewardedWrapperEvent): FullscreenAdEvent? {
        // The Load and Reward branches produce no fullscreen event. A Reward calls onUserRewarded
        // on the current listener, and if no listener is set the reward is dropped.
        when (rewardedAdEvent) {
            is RewardedWrapperEvent.Show -> return FullscreenAdEvent.Show(rewardedAdEvent.ad)
            is RewardedWrapperEvent.Click -> return FullscreenAdEvent.Click(rewardedAdEvent.ad)
            is RewardedWrapperEvent.Hide -> return FullscreenAdEvent.Hide(rewardedAdEvent.ad)
            is RewardedWrapperEvent.Impression -> return FullscreenAdEvent.Impression(rewardedAdEvent.ad)
            is RewardedWrapperEvent.RevenuePaid -> return FullscreenAdEvent.RevenuePaid(rewardedAdEvent.ad)
            is RewardedWrapperEvent.Error -> return FullscreenAdEvent.Error(rewardedAdEvent.ad, rewardedAdEvent.error)
            is RewardedWrapperEvent.Load -> Unit
            // Rewarded-specific callbacks
            is RewardedWrapperEvent.Reward -> listener?.onUserRewarded(rewardedAdEvent.ad, reward = rewardedAdEvent.reward)
        }
        // Only the Load and Reward branches reach this point, because every other branch returns
        // its mapped event early.
        return null
    }

    /**
     * Checks whether a rewarded ad is loaded and ready to be shown.
     *
     * @return `true` if an ad is ready to be shown, `false` otherwise.
     */
    override fun isAdReady(): Boolean {
        return fullscreenAdManager.isAdReady()
    }

    /**
     * Sets an extra parameter for the ad.
     *
     * @param key The key of the extra parameter.
     * @param value The value of the extra parameter.
     */
    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    // Placement and customData may be null and are passed through to the manager unchanged.
    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    // After this call every other operation is handled by a destroyed fullscreenAdManager.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}

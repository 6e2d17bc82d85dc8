/*
 * Exposes an app-open ad by passing every public call and both listeners to a single
 * FullscreenAdManager built for the APP_OPEN format. The manager holds all load, readiness, show
 * and destroy state, so this class keeps no state beyond the two listener fields. Wrapper events
 * are turned into generic fullscreen events by a mapper given to the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Tuning parameters are not used here; they pass unchanged to the manager, and the defaults turn
 * caching off and use a no-op fill notifier.
 */
internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
) : CloudXAppOpenAd {

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            // The getter reads this field, while the manager gets its own copy so its callbacks
            // reach the current listener.
            field = value
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // A public property, so other code can reach the manager directly and skip these overrides.
    val fullscreenAdManager = FullscreenAdManager(
        loggerTag = "AppOpenManager",
        adUnitId = adUnitId,
        adLoader = adLoader,
        adFormat = CloudXAdFormat.APP_OPEN,
        adEventMapper = {
            when (this) {
                is AppOpenWrapperEvent.Show -> FullscreenAdEvent.Show(ad)
                is AppOpenWrapperEvent.Click -> FullscreenAdEvent.Click(ad)
                is AppOpenWrapperEvent.Hide -> FullscreenAdEvent.Hide(ad)
                is AppOpenWrapperEvent.Impression -> FullscreenAdEvent.Impression(ad)
                is AppOpenWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(ad)
                is AppOpenWrapperEvent.Error -> FullscreenAdEvent.Error(
                    ad, error
                )

                else -> null
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        cacheEnabledProvider = cacheEnabledProvider,
        fillSourceNotifier = fillSourceNotifier,
        maxConcurrentLoads = maxConcurrentLoads,
        preloadConfig = preloadConfig,
        liveSettings = liveSettings,
    )

    override fun isAdReady(): Boolean = fullscreenAdManager.isAdReady()

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    // Nothing is torn down here, since all ad state lives in the manager.
    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}

/*
 * Wraps a FullscreenAdManager configured for INTERSTITIAL and exposes it as the publisher-facing
 * interstitial interface. Every public call is forwarded unchanged. The only interstitial-specific
 * logic is the mapper that turns wrapper events into shared fullscreen events. By default the
 * constructor passes a cache provider returning false, a no-op fill-source notifier, zero max
 * concurrent loads, PreloadConfig(false, false, 0, false) and no live settings. Callers therefore
 * override only what they use, and tests can build one with just an ad unit id and a loader.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.FillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.NoopFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/**
 * Interstitial ad unit that hands load, show, readiness and teardown to one FullscreenAdManager
 * built for the INTERSTITIAL format.
 */
internal class InterstitialManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<InterstitialWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    cacheEnabledProvider: () -> Boolean = { false },
    fillSourceNotifier: FillSourceNotifier = NoopFillSourceNotifier,
    maxConcurrentLoads: Int = 0,
    preloadConfig: PreloadConfig = PreloadConfig(false, false, 0, false),
    liveSettings: (() -> AdUnitLiveSettings)? = null,
) : CloudXInterstitialAd {

    // Listeners set here are pushed into the manager, so changing one after creation applies at
    // once.
    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            // fullscreenAdManager is declared below, but this setter can only run after
            // construction, when it is initialized. The null initial value never calls the setter.
            fullscreenAdManager.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.revenueListener = value
        }

    // Every interstitial wrapper event except Load maps one-to-one onto a shared fullscreen event.
    val fullscreenAdManager: FullscreenAdManager<InterstitialWrapper, InterstitialWrapperEvent> =
        FullscreenAdManager(
            loggerTag = "InterstitialManager",
            adUnitId = adUnitId,
            adFormat = CloudXAdFormat.INTERSTITIAL,
            adLoader = adLoader,
            adEventMapper = {
                when (this) {
                    is InterstitialWrapperEvent.Show -> FullscreenAdEvent.Show(ad)
                    is InterstitialWrapperEvent.Click -> FullscreenAdEvent.Click(ad)
                    is InterstitialWrapperEvent.Hide -> FullscreenAdEvent.Hide(ad)
                    is InterstitialWrapperEvent.Impression -> FullscreenAdEvent.Impression(ad)
                    is InterstitialWrapperEvent.RevenuePaid -> FullscreenAdEvent.RevenuePaid(ad)
                    is InterstitialWrapperEvent.Error -> FullscreenAdEvent.Error(ad, error)
                    is InterstitialWrapperEvent.Load -> null
                }
            },
            showConfirmationTimeoutMs = showConfirmationTimeoutMs,
            cacheEnabledProvider = cacheEnabledProvider,
            fillSourceNotifier = fillSourceNotifier,
            maxConcurrentLoads = maxConcurrentLoads,
            preloadConfig = preloadConfig,
            liveSettings = liveSettings,
        )

    // The methods below only forward, so the rules for readiness, loading, showing, extras and
    // teardown are all those of FullscreenAdManager.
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

    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}

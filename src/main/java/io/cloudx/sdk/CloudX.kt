/*
 * The public facade of the SDK; each method passes its work to an internal component. initialize
 * hands the app key to the SDK singleton and turns its success or failure into one of the
 * listener's two callbacks. The ad creators only build ad objects. The privacy flags, the log
 * level, the revenue listeners and the quality gate go into process-wide holders that all ads
 * share. isInitialized and reportRevenueData read the singleton through instanceOrNull, so before
 * initialize they return false.
 */
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.util.CXResult

/**
 * The SDK's entry point: initialize it with the app key, then create ads.
 */
object CloudX {
    /**
     * Tags this facade's own log lines.
     */
    private val logger = CXLogger.forComponent("CloudX")
    /**
     * Created on the first arbiter call and then reused for every later run.
     */
    private val arbiterCoordinator by lazy { CXArbiterCoordinator() }

    /**
     * Initializes the SDK for [appKey]: fetches the configuration (or uses the cached one),
     * initializes the network adapters and mediators, and tells [listener] the ad units.
     * [pluginVersion] is the version of an engine plug-in that wraps the SDK, if any.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String? = null,
        listener: CloudXInitializationListener? = null,
    ) {
        // Logged before the call, so every attempt shows in logcat.
        logger.i("initialize()")
        // With no listener, the result is dropped. On success, the listener gets the configuration
        // that lists the ad units.
        CXSdk.instance.initialize(context, appKey, pluginVersion) { result ->
            when (result) {
                is CXResult.Success -> listener?.onInitialized(result.value.configuration)
                is CXResult.Failure -> listener?.onInitializationFailed(result.error)
            }
        }
    }

    /** Releases the SDK; ads need a new [initialize] afterwards. */
    @JvmStatic
    fun deinitialize() {
        // Logged before the call, so each release shows in logcat.
        logger.i("deinitialize()")
        // isInitialized turns false once the singleton holds no context.
        CXSdk.instance.deinitialize()
    }

    /**
     * True only when an instance exists and its context is set; a missing instance gives false.
     */
    @JvmStatic
    val isInitialized: Boolean
        get() = CXSdk.instanceOrNull?.sdkContext != null

    /**
     * A 320x50 banner of [adUnitId]; [configuration] can make it adapt its size. It loads once
     * the SDK is initialized.
     */
    @JvmStatic
    @JvmOverloads
    fun createBanner(activity: Activity, adUnitId: String, configuration: CloudXAdViewConfiguration? = null): CloudXAdView =
        CXAdView(activity, adUnitId, AdType.AdView.Banner, configuration)

    /** A 300x250 medium rectangle of [adUnitId]. */
    @JvmStatic
    fun createMREC(activity: Activity, adUnitId: String): CloudXAdView =
        CXAdView(activity, adUnitId, AdType.AdView.MREC)

    /** A full-screen interstitial of [adUnitId]. */
    @JvmStatic
    fun createInterstitial(adUnitId: String): CloudXInterstitialAd = CXInterstitialAd(adUnitId)

    /** A full-screen rewarded ad of [adUnitId], which grants the ad unit's reward. */
    @JvmStatic
    fun createRewarded(adUnitId: String): CloudXRewardedAd = CXRewardedAd(adUnitId)

    /** A full-screen app-open ad of [adUnitId]. */
    @JvmStatic
    fun createAppOpen(adUnitId: String): CloudXAppOpenAd = CXAppOpenAd(adUnitId)

    /** A loader of native ads of [adUnitId], rendered into a [CloudXNativeAdView]. */
    @JvmStatic
    fun createNativeAdLoader(adUnitId: String): CloudXNativeAdLoader = CXNativeAdLoader(adUnitId)

    /**
     * Picks the winner among [configuration]'s bids: the ad server's arbiter compares them, or,
     * when it can't, the highest price known on the device. [listener] is told on the main thread.
     */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        // Every run goes through the same lazily created coordinator.
        arbiterCoordinator.run(configuration, listener)
    }

    /** How much the SDK logs to logcat. */
    @JvmStatic
    fun setLogLevel(level: CloudXLogLevel) {
        // A global threshold for every CXLogger, this facade's logger included.
        CXLogger.minLogLevel = level
    }

    /** The user's consent, where the app collects it itself; null clears it. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        // Stored globally and shared by all ads.
        ManualPrivacyState.hasUserConsent = hasUserConsent
    }

    /** The user's do-not-sell choice, where the app collects it itself; null clears it. */
    @JvmStatic
    fun setIsDoNotSell(isDoNotSell: Boolean?) {
        // Stored globally next to the consent flag.
        ManualPrivacyState.isDoNotSell = isDoNotSell
    }

    /** Tells [listener] the revenue of every ad shown, besides each ad's own revenue listener. */
    @JvmStatic
    fun addAdRevenueListener(listener: CloudXAdRevenueListener) {
        // The registration is global and outlives single ads; it ends only through
        // removeAdRevenueListener.
        AdRevenueDispatcher.register(listener)
    }

    /**
     * Removes a listener added through addAdRevenueListener.
     */
    @JvmStatic
    fun removeAdRevenueListener(listener: CloudXAdRevenueListener) {
        // Removes it from the same dispatcher that addAdRevenueListener registers with.
        AdRevenueDispatcher.unregister(listener)
    }

    /** The publisher's ad-quality check of each loaded ad; null removes it. */
    @JvmStatic
    fun setAdQualityGate(gate: CloudXAdQualityGate?) {
        // Null is passed straight to the holder, which clears the gate.
        AdQualityGateHolder.register(gate)
    }

    /**
     * Reports impression-level revenue the app got from another platform; false when it is not
     * taken (SDK not initialized, revenue reporting off, or a blank platform name).
     */
    @JvmStatic
    fun reportRevenueData(data: CloudXRevenueData): Boolean =
        CXSdk.instanceOrNull?.sdkContext?.ilrdTracker?.reportRevenueData(data) ?: false

    /** Opens the mediation debugger; its screens close while the SDK is not initialized. */
    @JvmStatic
    fun showMediationDebugger(context: Context) {
        // Only the context is passed on; the debugger reads the SDK state itself.
        MediationDebugger.show(context)
    }
}

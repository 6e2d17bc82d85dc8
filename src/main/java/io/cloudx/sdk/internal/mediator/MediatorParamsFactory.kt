package io.cloudx.sdk.internal.mediator

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorParams
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings
import io.cloudx.sdk.mediator.CloudXMediatorShowParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorParams
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

/**
 * Builds the parameter objects handed to mediator adapters. Each builder returns the public
 * interface type from the mediator package and attaches a logger where the interface needs one.
 * Init and privacy params get a logger named only by component, because they take no ad unit.
 * Per-format params for interstitial, app open, rewarded, native and ad view get a logger named by
 * component and ad unit id. Load and show params carry only per-request values (floor, placement,
 * custom data, or an activity) and take no logger.
 */
internal object MediatorParamsFactory {

    /**
     * Builds a fresh logger for each call, named by the component string the caller passes.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXMediatorInitListener,
        component: String,
    ): CloudXMediatorInitParams = InitParams(context, serverExtras, testMode, listener, CXLogger.forComponent(component))

    /**
     * Like init params, it has no ad unit, so the logger is tagged by component alone.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXMediatorPrivacySettings,
        component: String,
    ): CloudXMediatorPrivacyParams = PrivacyParams(context, settings, CXLogger.forComponent(component))

    /**
     * This and the other format builders tag the logger with the ad unit id as well, so one
     * component name can be shared across units.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXInterstitialMediatorParams = InterstitialParams(context, adUnitId, serverExtras, CXLogger.forAdUnit(component, adUnitId))

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXAppOpenMediatorParams = AppOpenParams(context, adUnitId, serverExtras, CXLogger.forAdUnit(component, adUnitId))

    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXRewardedMediatorParams = RewardedParams(context, adUnitId, serverExtras, CXLogger.forAdUnit(component, adUnitId))

    /**
     * MediatorNativeWrapperFactory calls this with a component such as "fooNativeMediator" and the
     * application context.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        serverExtras: Bundle,
        component: String,
    ): CloudXNativeAdMediatorParams = NativeParams(context, adUnitId, serverExtras, CXLogger.forAdUnit(component, adUnitId))

    /**
     * Every argument may be null; none of them is checked or defaulted here.
     */
    fun createNativeLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXNativeAdMediatorLoadParams = NativeLoadParams(floor, placement, customData)

    /**
     * The only format builder that also takes a CloudXAdViewSize, which is passed along with the
     * other values.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adViewSize: CloudXAdViewSize,
        serverExtras: Bundle,
        component: String,
    ): CloudXAdViewMediatorParams = AdViewParams(context, adUnitId, adViewSize, serverExtras, CXLogger.forAdUnit(component, adUnitId))

    /**
     * Has the same shape as the native load params, but returns the ad-view interface type.
     */
    fun createAdViewLoadParams(
        floor: CloudXMediatorFloor?,
        placement: String?,
        customData: String?,
    ): CloudXAdViewMediatorLoadParams = AdViewLoadParams(floor, placement, customData)

    /**
     * The floor defaults to null, so it can be called with no arguments. Unlike the native and
     * ad-view variants, it carries no placement or custom data.
     */
    fun createLoadParams(floor: CloudXMediatorFloor? = null): CloudXMediatorLoadParams = LoadParams(floor)

    /**
     * The only builder that takes an Activity instead of a Context; placement and customData may
     * be null.
     */
    fun createShowParams(
        activity: Activity,
        placement: String?,
        customData: String?,
    ): CloudXMediatorShowParams = ShowParams(activity, placement, customData)
}

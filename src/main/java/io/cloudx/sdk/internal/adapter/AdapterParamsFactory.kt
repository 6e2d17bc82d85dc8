/*
 * Builds the parameter objects that the SDK hands to ad-network adapters for initialization,
 * bid-extras collection, privacy updates, loading, showing and each ad format. Each create method
 * passes its arguments unchanged into a matching Impl class. Where a component name is given, the
 * method turns it into a logger instead of storing it. The format-specific params get a logger
 * scoped to both the component and the ad unit, while the init, bid-extras and privacy params get
 * one scoped to the component only. The Impl classes expose only read-only properties, and the
 * init and bid-extras params also report a fixed SDK version string.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger

/**
 * Reported as sdkVersion by the init and bid-extras params; the privacy, show, load and ad-format
 * params carry no version.
 */
private const val SDK_VERSION = "4.10.0"
private const val SDK_VERSION_CODE = 4010000

/**
 * Centralized factory for creating all adapter parameter implementations.
 */
internal object AdapterParamsFactory {

    /**
     * A single shared listener whose two callbacks do nothing, so passing it to
     * createBidExtrasParams discards both the provided extras and any failure; because one
     * instance serves every caller, it must stay stateless.
     */
    val noOpBidExtrasListener: CloudXAdapterBidExtrasListener = object : CloudXAdapterBidExtrasListener {
        override fun onExtrasProvided(extras: Bundle) {}
        override fun onExtrasProvisionFailed(error: CloudXError) {}
    }

    /**
     * The component string is not stored; it goes to CXLogger.forComponent, and only the resulting
     * logger reaches InitParamsImpl.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String
    ): CloudXAdapterInitParams = InitParamsImpl(
        context,
        serverExtras,
        testMode,
        listener,
        CXLogger.forComponent(component),
    )

    /**
     * As in createInitParams, the logger is scoped by component alone even though an adUnitId is
     * available here, unlike the format-specific creators below.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        component: String
    ): CloudXAdapterBidExtrasParams = BidExtrasParamsImpl(
        context,
        adUnitId,
        adFormat,
        serverExtras,
        listener,
        CXLogger.forComponent(component),
    )

    /**
     * Uses named arguments because PrivacyParamsImpl's constructor parameter names differ from the
     * property names it exposes.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String
    ): CloudXAdapterPrivacyParams = PrivacyParamsImpl(
        appContext = context,
        privacySettings = settings,
        logger = CXLogger.forComponent(component),
    )

    /**
     * The logger comes from CXLogger.forAdUnit with both the component and the adUnitId, so it is
     * tied to this ad unit as well as the component; adViewSize is the only field beyond those
     * shared with the interstitial, app-open and native params.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String
    ): CloudXAdViewAdapterParams = AdViewParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        adViewSize,
        listener,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Same argument order and logger scoping as createAdViewParams, without the view size.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        component: String
    ): CloudXInterstitialAdapterParams = InterstitialParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * Identical in shape to createInterstitialParams; only the listener type and the returned
     * interface differ.
     */
    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXAppOpenAdapterListener,
        component: String
    ): CloudXAppOpenAdapterParams = AppOpenParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * The reward sits between localExtras and listener both here and in RewardedParamsImpl's
     * constructor, so the positional arguments line up.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String
    ): CloudXRewardedAdapterParams = RewardedParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        reward,
        listener,
        CXLogger.forAdUnit(component, adUnitId),
    )

    /**
     * With no argument the gate always returns true, so every tryStartNetworkRequest call on the
     * result is allowed; a caller-supplied lambda is invoked anew on each call rather than
     * evaluated once here.
     */
    fun createLoadParams(
        tryStartNetworkRequest: () -> Boolean = { true }
    ): CloudXAdapterLoadParams = LoadParamsImpl(tryStartNetworkRequest)

    /**
     * Takes an Activity rather than a Context, and needs no component or logger, since the show
     * params carry only the activity.
     */
    fun createShowParams(
        activity: Activity,
    ): CloudXAdapterShowParams = ShowParamsImpl(activity)

    /**
     * Mirrors createInterstitialParams with the native listener type, including the per-ad-unit
     * logger.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXNativeAdAdapterListener,
        component: String
    ): CloudXNativeAdAdapterParams = NativeParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        CXLogger.forAdUnit(component, adUnitId),
    )
}

/**
 * Holds exactly what createInitParams passed, plus the fixed version below.
 */
internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger,
) : CloudXAdapterInitParams {
    /**
     * Set from the file-level constant rather than passed in, so the factory can never hand
     * adapters a different version.
     */
    override val sdkVersion: String = SDK_VERSION
}

/**
 * Same as InitParamsImpl but also carrying adUnitId and adFormat, with its own fixed version.
 */
internal class BidExtrasParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val serverExtras: Bundle,
    override val listener: CloudXAdapterBidExtrasListener,
    override val logger: CloudXLogger,
) : CloudXAdapterBidExtrasParams {
    override val sdkVersion: String = SDK_VERSION
}

/**
 * The constructor parameters are not vals, so appContext and privacySettings are reachable only
 * through the renamed context and settings properties.
 */
internal class PrivacyParamsImpl(
    appContext: Context,
    privacySettings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams {
    override val context: Context = appContext
    override val settings: CloudXAdapterPrivacySettings = privacySettings
}

/**
 * Has no body: every property of CloudXAdViewAdapterParams is supplied by a constructor val.
 */
internal class AdViewParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val adViewSize: CloudXAdViewSize,
    override val listener: CloudXAdViewAdapterListener,
    override val logger: CloudXLogger,
) : CloudXAdViewAdapterParams

internal class InterstitialParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXInterstitialAdapterListener,
    override val logger: CloudXLogger,
) : CloudXInterstitialAdapterParams

internal class AppOpenParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXAppOpenAdapterListener,
    override val logger: CloudXLogger,
) : CloudXAppOpenAdapterParams

/**
 * Adds the reward to the fields shared with the interstitial params.
 */
internal class RewardedParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val reward: CloudXReward,
    override val listener: CloudXRewardedAdapterListener,
    override val logger: CloudXLogger,
) : CloudXRewardedAdapterParams

internal class NativeParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXNativeAdAdapterListener,
    override val logger: CloudXLogger,
) : CloudXNativeAdAdapterParams

/**
 * Exposes only the activity, with no logger or listener.
 */
internal class ShowParamsImpl(override val activity: Activity) : CloudXAdapterShowParams

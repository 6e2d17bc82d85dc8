package io.cloudx.sdk

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.util.CXResult

/**
 * The SDK's entry point: initialize it with the app key, then create ads.
 */
object CloudX {
    private val logger = CXLogger.forComponent("CloudX")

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
        logger.i("initialize()")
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
        logger.i("deinitialize()")
        CXSdk.instance.deinitialize()
    }

    @JvmStatic
    val isInitialized: Boolean
        get() = CXSdk.instanceOrNull?.sdkContext != null

    /** How much the SDK logs to logcat. */
    @JvmStatic
    fun setLogLevel(level: CloudXLogLevel) {
        CXLogger.minLogLevel = level
    }

    /** The user's consent, where the app collects it itself; null clears it. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        ManualPrivacyState.hasUserConsent = hasUserConsent
    }

    /** The user's do-not-sell choice, where the app collects it itself; null clears it. */
    @JvmStatic
    fun setIsDoNotSell(isDoNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = isDoNotSell
    }
}

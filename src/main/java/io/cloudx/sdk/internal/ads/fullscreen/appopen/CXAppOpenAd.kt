/*
 * Gives an app-open ad handle that accepts load and show calls at any time and forwards them to a
 * manager that exists only after SDK initialization. When the instance is built, a coroutine on a
 * main-thread scope waits for the Initialized state, validates the ad unit, and then either
 * creates the manager or records a validation error. load and show check three things in order:
 * whether the handle is destroyed, whether a recorded error exists, and whether the manager
 * exists. A load made while initialization is still running is passed to resolveQueuedLoad, but a
 * show in that state fails at once. destroy stops the waiting coroutine and the scope, clears the
 * listeners and tears down the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAppOpenAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class CXAppOpenAd(private val adUnitId: String) : CloudXAppOpenAd {

    /**
     * Volatile so that a destroy on one thread is visible to checks that run on another thread,
     * including the isDestroyed lambda that resolveQueuedLoad reads later.
     */
    @Volatile
    private var isDestroyed = false

    private val logger = CXLogger.forAdUnit("CXAppOpenAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXAppOpenAd")

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            appOpenManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            appOpenManager?.revenueListener = value
        }

    /**
     * Returns false while initialization is pending, after a validation failure and after destroy,
     * since the manager is null in each of those cases.
     */
    override fun isAdReady(): Boolean {
        return appOpenManager?.isAdReady() ?: false
    }

    private var appOpenManager: AppOpenManager? = null
    /**
     * Once set, load and show report this error and never reach the manager.
     */
    private var adUnitError: CloudXError? = null
    private val pubBidRequestExtras = PubBidRequestExtras()

    override fun setExtraParameter(key: String, value: Any?) {
        // The manager is given a reference to snapshot rather than a copy, so it can read the
        // current values each time it calls it.
        pubBidRequestExtras.set(key, value)
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // The failure is launched on the scope, so the listener hears about it after load returns
        // and not inside the call.
        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
            return
        }

        // There are three cases: if the manager exists, it loads. If the SDK is Uninitialized, the
        // load fails with NOT_INITIALIZED. Otherwise, for example when the SDK is initializing or
        // is Initialized but initJob has not yet assigned the manager, the load is queued.
        appOpenManager?.load() ?: if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdLoadFailed(adUnitId, error)
            }
        } else {
            // Initialization is in progress: wait for the ad unit to resolve, then load.
            scope.launch {
                // It receives providers instead of the current values, so the manager, error and
                // destroyed flag are read only when the queued load resolves.
                resolveQueuedLoad(
                    initState = CXSdk.instance.initState,
                    initJob = initJob,
                    managerProvider = { appOpenManager },
                    adUnitErrorProvider = { adUnitError },
                    isDestroyed = { isDestroyed },
                    onLoad = { it.load() },
                    onLoadFailed = { listener?.onAdLoadFailed(adUnitId, it) },
                    onManagerUnavailable = {
                        val error = CloudXErrorCode.INTERNAL_ERROR
                            .toCloudXError(info = "AppOpenManager unavailable after initialization")
                        logger.e(error.formattedMessage)
                        listener?.onAdLoadFailed(adUnitId, error)
                    },
                    logger = logger
                )
            }
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.APP_OPEN
        if (guardDestroyed(isDestroyed, logger, "show")) return

        adUnitError?.let { error ->
            scope.launch {
                listener?.onAdDisplayFailed(
                    failedAd = UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error = error,
                )
            }
            return
        }

        appOpenManager?.show(activity, placement, customData) ?: run {
            // If the SDK is Initialized but there is no manager, the show fails with AD_NOT_READY.
            // In every other state, including initialization in progress, it fails with
            // NOT_INITIALIZED, because show is never queued.
            val error = if (CXSdk.instance.initState.value is InitializationState.Initialized) {
                CloudXErrorCode.AD_NOT_READY.toCloudXError()
            } else {
                CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            }

            logger.e(error.formattedMessage)
            scope.launch {
                listener?.onAdDisplayFailed(
                    failedAd = UnloadedErrorCloudXAd(adFormat, adUnitId, placement),
                    error = error,
                )
            }
        }
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set first, so any later call stops at the guard.
        isDestroyed = true

        // Cancelling initJob stops a manager from being created after destroy, and cancelling the
        // scope drops any failure callbacks still pending.
        initJob.cancel()
        scope.cancel()
        // The manager is still non-null here, so these setters also clear its listeners before it
        // is destroyed.
        listener = null
        revenueListener = null
        appOpenManager?.destroy()
        appOpenManager = null
    }

    // Waits for SDK initialization, then validates the ad unit and creates its manager.
    private val initJob: Job = scope.launch {
        // first suspends until the Initialized state appears, so the cast that follows cannot
        // fail.
        val sdkContext = CXSdk.instance.initState.first { it is InitializationState.Initialized }
            .let { it as InitializationState.Initialized }.sdkContext

        when (val result = sdkContext.config.validateAppOpenAdUnit(adUnitId)) {
            is CXResult.Success -> {
                appOpenManager = sdkContext.appOpenManagerFactory.createAppOpenManager(
                    adUnit = result.value,
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot
                ).apply {
                    listener = this@CXAppOpenAd.listener
                    revenueListener = this@CXAppOpenAd.revenueListener
                }
            }

            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }
}

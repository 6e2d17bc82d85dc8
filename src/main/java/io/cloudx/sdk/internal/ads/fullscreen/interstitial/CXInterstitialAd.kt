/*
 * Fronts one interstitial ad unit for the publisher, before and after SDK initialization. A
 * coroutine on the main scope waits for the Initialized state, then either builds the manager and
 * copies the current listeners onto it, or records the ad unit's validation error. load, show and
 * isAdReady route by that state: a recorded error fails at once and a built manager takes the
 * call. Otherwise load is queued until initialization finishes, while show fails. The listener
 * setters and manager creation both copy listeners, so whichever runs last leaves the manager with
 * the current ones.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateInterstitialAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The publisher's interstitial ad for one ad unit. Once the SDK is initialized it validates the ad
 * unit and hands everything to the [InterstitialManager] built by the SDK context's factory.
 */
internal class CXInterstitialAd(private val adUnitId: String) : CloudXInterstitialAd {

    /**
     * Volatile because destroy may run on a different thread from the lambdas that read this flag.
     */
    @Volatile
    private var isDestroyed = false

    private val logger = CXLogger.forAdUnit("CXInterstitialAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXInterstitialAd")

    /**
     * Null until initJob succeeds, and again after destroy. Every caller reads it into a local or
     * uses a safe call before touching it.
     */
    private var interstitialManager: CloudXInterstitialAd? = null
    private var adUnitError: CloudXError? = null
    /**
     * The manager gets the snapshot function rather than a copy, so extras set after its creation
     * can still reach it.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            // initJob copies the listener when it creates the manager later.
            interstitialManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            interstitialManager?.revenueListener = value
        }

    // Waits for SDK initialization, then validates the ad unit and creates its manager.
    private val initJob: Job = scope.launch {
        // Suspends until the state flow emits Initialized. first returns the value that matched,
        // so the cast only restates what the predicate checked.
        val sdkContext = CXSdk.instance.initState.first { it is InitializationState.Initialized }
            .let { it as InitializationState.Initialized }.sdkContext

        when (val result = sdkContext.config.validateInterstitialAdUnit(adUnitId)) {
            is CXResult.Success -> {
                interstitialManager = sdkContext.interstitialManagerFactory.createInterstitialManager(
                    adUnit = result.value,
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                ).apply {
                    listener = this@CXInterstitialAd.listener
                    revenueListener = this@CXInterstitialAd.revenueListener
                }
            }

            is CXResult.Failure -> {
                // Kept so every later load and show reports this error at once.
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    /**
     * False before the manager exists, after destroy, and when the ad unit failed validation.
     */
    override fun isAdReady(): Boolean = interstitialManager?.isAdReady() ?: false

    /**
     * Stored even before initialization, because this store exists from construction while the
     * manager may not.
     */
    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras[key] = value
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return

        // Failures are posted on the main scope rather than called inline, so the listener never
        // runs inside load itself. Every failure path below does the same.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }

        val manager = interstitialManager
        if (manager != null) {
            manager.load()
            return
        }
        // Uninitialized means initialization has not started, so the load fails now instead of
        // waiting. Any other state without a manager counts as in progress.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // Initialization is in progress: the load waits until the ad unit is resolved.
        scope.launch {
            // The lambdas read the fields only when called. A manager or error that initJob sets
            // after this point is still seen, and a destroy in between is noticed.
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { interstitialManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load() },
                onLoadFailed = { listener?.onAdLoadFailed(adUnitId, it) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR
                        .toCloudXError("InterstitialManager unavailable after initialization")
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val adFormat = CloudXAdFormat.INTERSTITIAL
        if (guardDestroyed(isDestroyed, logger, "show")) return

        // UnloadedErrorCloudXAd carries format, ad unit and placement, because no loaded ad exists
        // to report.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error) }
            return
        }

        // Unlike load, show is never queued: without a manager it fails right away.
        val manager = interstitialManager
        if (manager != null) {
            manager.show(activity, placement, customData)
            return
        }
        // No manager yet: AD_NOT_READY once initialized, NOT_INITIALIZED otherwise.
        val error = if (CXSdk.instance.initState.value is InitializationState.Initialized) {
            CloudXErrorCode.AD_NOT_READY.toCloudXError()
        } else {
            CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        }
        logger.e(error.formattedMessage)
        scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(adFormat, adUnitId, placement), error) }
    }

    override fun destroy() {
        logger.i("destroy()")
        // A second destroy returns here, so teardown runs only once.
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before tearing down so queued loads that check isDestroyed stop early.
        isDestroyed = true
        // initJob is cancelled first so no manager is created after this point.
        initJob.cancel()
        scope.cancel()
        // Cleared through the setters, so the null listeners also reach the manager before it is
        // destroyed below.
        listener = null
        revenueListener = null
        interstitialManager?.destroy()
        interstitialManager = null
    }
}

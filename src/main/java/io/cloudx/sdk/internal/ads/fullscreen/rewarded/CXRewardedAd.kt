package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.UnloadedErrorCloudXAd
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateRewardedAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Concrete implementation of [CloudXRewardedAd] that represents a rewarded ad for a specific ad unit.
 *
 * Uses [CXLogger.forAdUnit] for logs with ad-unit context. Once the SDK is initialized, delegates to the
 * ad-unit-specific [CloudXRewardedAd] created by the SDK context's rewarded manager factory.
 */
internal class CXRewardedAd(private val adUnitId: String) : CloudXRewardedAd {

    private val logger = CXLogger.forAdUnit("CXRewardedAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXRewardedAd")

    private val pubBidRequestExtras: PubBidRequestExtras = PubBidRequestExtras()

    /**
     * Tracks whether [destroy] has been called. Once true, [load], [show] and [destroy] bail early.
     */
    @Volatile
    private var isDestroyed = false

    // Waits for SDK initialization, then validates the ad unit and creates its rewarded manager.
    private val initJob = scope.launch {
        val sdkContext = CXSdk.instance.initState
            .first { it is InitializationState.Initialized }
            .let { it as InitializationState.Initialized }
            .sdkContext

        when (val result = sdkContext.config.validateRewardedAdUnit(adUnitId)) {
            is CXResult.Success -> {
                // Listeners set before the manager existed are copied onto it here; from then on
                // the setters forward each change directly.
                rewardedManager = sdkContext.rewardedManagerFactory.createRewardedManager(
                    adUnit = result.value,
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot
                ).also {
                    it.listener = listener
                    it.revenueListener = revenueListener
                }
            }
            is CXResult.Failure -> {
                val error = result.error
                // Recorded so every later load() or show() fails at once with this error instead
                // of waiting on initialization again.
                adUnitError = error
                logger.e(error.formattedMessage)
            }
        }
    }

    private var rewardedManager: CloudXRewardedAd? = null

    private var adUnitError: CloudXError? = null


    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            rewardedManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            rewardedManager?.revenueListener = value
        }

    /**
     * Returns whether an ad is loaded and ready to be shown.
     *
     * @return true if the ad is ready to show, false otherwise
     */
    override fun isAdReady(): Boolean = rewardedManager?.isAdReady() == true

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras[key] = value
    }

    /**
     * Loads the rewarded ad.
     * If SDK initialization is still in progress, queues the load until initialization completes.
     */
    override fun load() {
        logger.i("load()")
        // After destroy() the scope is cancelled, so this early return also avoids launching on a
        // dead scope.
        if (guardDestroyed(isDestroyed, logger, "load")) return
        val initError = adUnitError
        if (initError != null) {
            // The failure is posted through the scope rather than called inline, so the listener
            // is never invoked from inside load() itself.
            scope.launch { listener?.onAdLoadFailed(adUnitId, initError) }
            return
        }
        val currentManager = rewardedManager
        if (currentManager != null) {
            currentManager.load()
            return
        }
        val currentState = CXSdk.instance.initState.value
        // Only Uninitialized fails fast; any other not-yet-initialized state falls through and the
        // load is queued until initialization finishes.
        if (currentState is InitializationState.Uninitialized) {
            val notInitializedError = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(notInitializedError.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, notInitializedError) }
            return
        }
        // The queued load re-reads the manager, the ad unit error and isDestroyed once
        // initialization resolves, because any of them may have changed while waiting, including a
        // destroy() in between.
        scope.launch {
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { rewardedManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val notReadyError = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "RewardedManager unavailable after initialization"
                    )
                    logger.e(notReadyError.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, notReadyError)
                },
                logger = logger
            )
        }
    }

    /**
     * Shows the rewarded ad in the provided Activity.
     *
     * @param activity The Activity context for showing the ad
     */
    override fun show(activity: Activity) {
        // Delegates to the interface default, which is expected to end up in the three-argument
        // overload where the guards live.
        super.show(activity)
    }

    /**
     * Shows the rewarded ad in the provided Activity with optional placement.
     *
     * @param activity The Activity context for showing the ad
     * @param placement Optional placement identifier
     */
    override fun show(activity: Activity, placement: String?) {
        super.show(activity, placement)
    }

    /**
     * Shows the rewarded ad in the provided Activity with optional placement and custom data.
     *
     * @param activity The Activity context for showing the ad
     * @param placement Optional placement identifier
     * @param customData Optional custom data string passed on to the rewarded manager
     */
    override fun show(activity: Activity, placement: String?, customData: String?) {
        logger.i("show(activity)")
        val format = CloudXAdFormat.REWARDED
        if (guardDestroyed(isDestroyed, logger, "show")) return
        val loadError = adUnitError
        if (loadError != null) {
            // No ad was ever loaded, so a placeholder ad carrying the format, ad unit and
            // placement is reported to the listener.
            scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(format, adUnitId, placement), loadError) }
            return
        }
        val loadedManager = rewardedManager
        if (loadedManager != null) {
            loadedManager.show(activity, placement, customData)
            return
        }
        // Any state other than Initialized reports NOT_INITIALIZED here, unlike load(), which
        // queues while initialization is in progress.
        if (CXSdk.instance.initState.value !is InitializationState.Initialized) {
            val notInitializedError = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(notInitializedError.formattedMessage)
            scope.launch { listener?.onAdDisplayFailed(UnloadedErrorCloudXAd(format, adUnitId, placement), notInitializedError) }
            return
        }
        // SDK initialized but no manager yet: the show request is dropped without a listener callback.
    }

    /**
     * Destroys the rewarded ad and releases associated resources.
     * Sets [isDestroyed] so subsequent [load] and [show] calls are ignored. [isAdReady] returns false afterwards.
     */
    override fun destroy() {
        logger.i("destroy()")
        // A repeated destroy() returns here, so the manager is destroyed at most once.
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before cancelling, so a queued load that is still running sees the flag and skips
        // its work.
        isDestroyed = true
        // Cancelling initJob stops any manager from being created after destroy; cancelling the
        // scope also drops callbacks already posted but not yet run.
        initJob.cancel()
        scope.cancel()
        // Clearing through the setters also clears the listeners on the manager before it is
        // destroyed.
        listener = null
        revenueListener = null
        rewardedManager?.destroy()
        rewardedManager = null
    }
}

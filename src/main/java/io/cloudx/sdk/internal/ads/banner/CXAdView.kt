/*
 * Implements the public ad view. An init coroutine waits for SDK initialization, validates the ad
 * unit and builds the manager. Public calls made in the meantime are stored in fields that the
 * manager reads later. load takes one of four paths: destroyed, known ad-unit error, live manager,
 * or queued until init settles. View lifecycle callbacks feed a visibility StateFlow handed to the
 * manager, and the container callbacks let wrappers add and remove their ad views here.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.view.Gravity
import android.view.View
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewConfiguration
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateAdViewAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The banner or MREC view of one ad unit, and the slot its ads are shown in.
 *
 * Waits for SDK initialization, validates the ad unit and then hands loading and refresh to the
 * [AdViewManager] built for it. Calls made before the manager exists are kept: listeners and
 * settings are read by it, a stopped auto-refresh is replayed, and a load is queued.
 */
internal class CXAdView(
    context: Context,
    private val adUnitId: String,
    private val adType: AdType.AdView,
    private val configuration: CloudXAdViewConfiguration? = null,
) : CloudXAdView(context), CXAdViewContainer {

    private val logger = CXLogger.forAdUnit("CXAdView", adUnitId)
    /**
     * The init job and every launched listener callback run in this scope, so cancelling it in
     * destroy stops them all.
     */
    private val scope = ThreadUtils.createMainScope("CXAdView")

    /**
     * Extras reach each bid request as a snapshot through the provider handed to the manager.
     */
    private val pubBidRequestExtras = PubBidRequestExtras()

    /**
     * Read lazily through the placement provider, so a later setPlacement still reaches the next
     * request.
     */
    @Volatile
    private var placement: String? = null

    @Volatile
    private var customData: String? = null

    /** Whether this view is on screen; gates the refresh timer. */
    private val bannerVisibility = MutableStateFlow(false)

    /**
     * Set only by the init job on success; it stays null on a validation failure and is null again
     * after destroy.
     */
    private var adViewManager: AdViewManager? = null

    /**
     * Set when validation fails; every later load reports it at once instead of queuing.
     */
    private var adUnitError: CloudXError? = null

    /** The last start/stop of auto-refresh asked for before the manager existed was a stop. */
    private var autoRefreshStopped = false

    /**
     * Read through a lambda by the queued load, so a destroy before init settles is still seen.
     */
    @Volatile
    private var isDestroyed = false

    /**
     * The setter forwards to the manager if one exists; otherwise the init job copies the field in
     * when it builds one.
     */
    override var listener: CloudXAdViewListener? = null
        set(value) {
            field = value
            adViewManager?.listener = value
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            adViewManager?.revenueListener = value
        }

    /**
     * first suspends until initialization finishes; the predicate guarantees the cast succeeds.
     */
    private val initJob = scope.launch {
        val sdkContext = CXSdk.instance.initState
            .first { it is InitializationState.Initialized }
            .let { it as InitializationState.Initialized }
            .sdkContext

        when (val result = sdkContext.config.validateAdViewAdUnit(adUnitId, adType)) {
            is CXResult.Success -> {
                // Handing over this view as container and its visibility flow lets the manager
                // place ads here and follow this view's visibility.
                adViewManager = sdkContext.adViewManagerFactory.createAdViewManager(
                    context = context,
                    adUnit = result.value,
                    adType = adType,
                    adViewContainer = this@CXAdView,
                    bannerVisibility = bannerVisibility,
                    placementProvider = { placement },
                    customDataProvider = { customData },
                    pubBidRequestExtrasProvider = pubBidRequestExtras::snapshot,
                    adaptiveRequestProvider = ::adaptiveRequest,
                ).also {
                    // Copies the settings made before the manager existed; only a stop is
                    // replayed, since autoRefreshStopped records nothing else.
                    it.listener = listener
                    it.revenueListener = revenueListener
                    if (autoRefreshStopped) it.stopAutoRefresh()
                }
            }

            is CXResult.Failure -> {
                adUnitError = result.error
                logger.e(result.error.formattedMessage)
            }
        }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) {
        this.customData = customData
    }

    override fun setExtraParameter(key: String, value: Any?) {
        pubBidRequestExtras[key] = value
    }

    override fun load() {
        logger.i("load()")
        if (guardDestroyed(isDestroyed, logger, "load")) return
        // A validation failure is final for this view, so each load fails with the same error,
        // delivered through the scope.
        adUnitError?.let { error ->
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        val manager = adViewManager
        if (manager != null) {
            manager.load()
            return
        }
        // With initialization not under way, the load fails now rather than waiting.
        if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
            val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
            logger.e(error.formattedMessage)
            scope.launch { listener?.onAdLoadFailed(adUnitId, error) }
            return
        }
        // resolveQueuedLoad gets lambdas rather than values, so it sees the manager, the error and
        // the destroyed flag as they stand once init has settled.
        scope.launch {
            resolveQueuedLoad(
                initState = CXSdk.instance.initState,
                initJob = initJob,
                managerProvider = { adViewManager },
                adUnitErrorProvider = { adUnitError },
                isDestroyed = { isDestroyed },
                onLoad = { it.load() },
                onLoadFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) },
                onManagerUnavailable = {
                    val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                        "AdViewManager unavailable after initialization",
                    )
                    logger.e(error.formattedMessage)
                    listener?.onAdLoadFailed(adUnitId, error)
                },
                logger = logger,
            )
        }
    }

    override fun startAutoRefresh() {
        // Cleared so that a manager built later gets no stop replayed.
        autoRefreshStopped = false
        adViewManager?.startAutoRefresh()
    }

    override fun stopAutoRefresh() {
        autoRefreshStopped = true
        adViewManager?.stopAutoRefresh()
    }

    override fun destroy() {
        logger.i("destroy()")
        if (guardDestroyed(isDestroyed, logger, "destroy")) return
        // Set before teardown, so later load and destroy calls stop at the guard.
        isDestroyed = true
        // initJob is a child of scope, so scope.cancel would also end it; together they stop a
        // pending init and any queued load.
        initJob.cancel()
        scope.cancel()
        // Through the property setters, this also clears the manager's listeners before the
        // manager is destroyed.
        listener = null
        revenueListener = null
        adViewManager?.destroy()
        adViewManager = null
    }

    override fun onAdd(view: View) {
        // Ad views are centered at their own size within this view.
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onRemove(view: View) {
        removeView(view)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateBannerVisibility()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Forced to false because nothing in a detached view can be seen.
        bannerVisibility.value = false
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        updateBannerVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateBannerVisibility()
    }

    private fun updateBannerVisibility() {
        // isShown requires this view and all its ancestors to be visible and attached; the window
        // check also covers a hidden window.
        bannerVisibility.value = isShown && windowVisibility == View.VISIBLE
    }

    /**
     * The adaptive size asked of the bidders: none unless the configuration is INLINE. Width and
     * maximum height are in dp; the window width stands in for a missing width and 0 for a
     * missing height (the network's default).
     */
    private fun adaptiveRequest(): AdaptiveBannerRequest? {
        val config = configuration ?: return null
        if (config.adaptiveType != CloudXAdViewConfiguration.AdaptiveType.INLINE) return null
        // Example: a width of 1080 px at density 2.75 gives 392 dp (392.7 truncated), with a
        // height of 0 when no maximum is set.
        val metrics = resources.displayMetrics
        return AdaptiveBannerRequest(
            width = config.adaptiveWidth ?: (metrics.widthPixels / metrics.density).toInt(),
            height = config.inlineMaximumHeight ?: 0,
        )
    }
}

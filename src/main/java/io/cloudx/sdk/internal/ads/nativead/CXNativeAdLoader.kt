package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.PubBidRequestExtras
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.config.validateNativeAdUnit
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.guardDestroyed
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Internal implementation of [CloudXNativeAdLoader].
 *
 * Waits for SDK initialization in the background, validates the ad unit config and then
 * delegates loading, rendering and cleanup to a [NativeManager].
 *
 * Loads requested before the [NativeManager] is available are queued until initialization
 * finishes; loads requested while the SDK is [InitializationState.Uninitialized] fail with
 * a not-initialized error.
 */
internal class CXNativeAdLoader(
    private val adUnitId: String,
) : CloudXNativeAdLoader {

  private val logger = CXLogger.forAdUnit("CXNativeAdLoader", adUnitId)
  private val scope = ThreadUtils.createMainScope("CXNativeAdLoader")

  /** Set by the init coroutine when config validation fails. Surfaced to listeners on [loadAd]. */
  private var adUnitError: CloudXError? = null

  /**
   * Set by the init coroutine when initialization succeeds and [NativeManager] is obtained
   * from the factory. Null while initializing, when config validation failed, or after [destroy].
   */
  private var nativeManager: NativeManager? = null

  @Volatile private var isDestroyed = false

  /**
   * Publisher-supplied placement string.
   *
   * Read lazily by [NativeManager] through a provider, so later assignments are seen by later requests.
   */
  private var placement: String? = null

  /**
   * Publisher-supplied custom data string.
   *
   * Read lazily by [NativeManager] through a provider, so later assignments are seen by later requests.
   */
  private var customData: String? = null

  /** Publisher extras added to bid requests. */
  private val pubBidRequestExtras = PubBidRequestExtras()

  /**
   * Caller-supplied extras forwarded to the adapter layer only.
   *
   * A [ConcurrentHashMap] so values can be written while [buildAdapterLocalExtras] snapshots them.
   */
  private val adapterLocalExtras = ConcurrentHashMap<String, Any>()

  /**
   * Read from buildAdapterLocalExtras, possibly off the thread that sets it, hence volatile.
   */
  @Volatile
  override var isVideoFullScreenDisabled: Boolean = false

  @Volatile
  override var isStartVideoUnmuted: Boolean = false

  @Volatile
  override var isVideoMediaControlsHidden: Boolean = false

  override var nativeAdListener: CloudXNativeAdListener? = null
    set(value) {
      field = value
      // Forwarded at once when the manager exists; otherwise the init coroutine copies the field
      // later.
      nativeManager?.nativeAdListener = value
    }

  override var revenueListener: CloudXAdRevenueListener? = null
    set(value) {
      field = value
      nativeManager?.revenueListener = value
    }

  /**
   * Single long-lived coroutine that waits for SDK initialization and wires up [NativeManager].
   *
   * Started automatically on construction. Suspends at [CXSdk.initState] until
   * [InitializationState.Initialized] is reached. On success, creates [NativeManager] from the
   * factory, syncs all current listeners, and stores it in [nativeManager]. On failure,
   * stores the error in [adUnitError] so it is visible on the next [loadAd] call.
   */
  private val initJob: Job = scope.launch {
    // The cast cannot fail because first only returns a value that matched the Initialized check.
    val initState = CXSdk.instance.initState
        .first { it is InitializationState.Initialized }
            as InitializationState.Initialized

    when (val result = initState.sdkContext.config.validateNativeAdUnit(adUnitId)) {
      is CXResult.Success -> {
        val manager = initState.sdkContext.nativeManagerFactory.createNativeManager(
            adUnit = result.value,
            placementProvider = { placement },
            customDataProvider = { customData },
            pubBidRequestExtrasProvider = { pubBidRequestExtras.snapshot() },
            adapterLocalExtrasProvider = { buildAdapterLocalExtras() },
        )
        // Sync any listeners set before the manager was ready.
        manager.nativeAdListener = nativeAdListener
        manager.revenueListener = revenueListener
        // The manager is stored last, so loads that see it non-null find listeners already wired.
        nativeManager = manager
      }

      is CXResult.Failure -> {
        adUnitError = result.error
        logger.e(result.error.formattedMessage)
      }
    }
  }

  override fun loadAd() {
    logger.i("loadAd()")
    if (guardDestroyed(isDestroyed, logger, "loadAd")) return
    loadInternal(adView = null)
  }

  override fun loadAd(adView: CloudXNativeAdView) {
    logger.i("loadAd(adView)")
    if (guardDestroyed(isDestroyed, logger, "loadAd")) return
    loadInternal(adView)
  }

  override fun render(adView: CloudXNativeAdView, ad: CloudXAd) {
    logger.i("render()")
    if (guardDestroyed(isDestroyed, logger, "render")) return
    val manager = nativeManager
    if (manager != null) {
      manager.render(adView, ad)
    } else {
      val error = CloudXErrorCode.AD_NOT_READY.toCloudXError(
          "render() called before ad loaded or SDK initialized"
      )
      logger.e(error.formattedMessage)
      // The not-ready failure is reported through the load-failed callback and delivered
      // synchronously, unlike the posted load failures.
      nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
    }
  }

  override fun destroy(ad: CloudXAd) {
    logger.i("destroy(ad)")
    if (guardDestroyed(isDestroyed, logger, "destroy(ad)")) return
    val manager = nativeManager
    if (manager != null) {
      manager.destroyAd(ad)
    } else {
      // A missing manager means no ad was loaded through this loader, so there is nothing to
      // release.
      logger.w("destroy(ad) called but NativeManager not yet available \u2014 nothing to clean up")
    }
  }

  override fun destroy() {
    logger.i("destroy()")
    if (guardDestroyed(isDestroyed, logger, "destroy")) return
    // The flag is set before any teardown so concurrent calls passing the volatile guard see the
    // loader as destroyed.
    isDestroyed = true
    // Clearing listeners through the setters also clears them on the manager before it is
    // destroyed, so no callback reaches the publisher during teardown.
    nativeAdListener = null
    revenueListener = null
    nativeManager?.destroy()
    nativeManager = null
    // Cancelling the init job stops a manager from being created and stored after destroy.
    initJob.cancel()
    // Cancelling the scope drops any pending failure callbacks and queued loads.
    scope.cancel()
  }

  override fun setPlacement(placement: String?) {
    this.placement = placement
  }

  override fun setCustomData(customData: String?) {
    this.customData = customData
  }

  override fun setExtraParameter(key: String, value: Any?) {
    // Unlike local extras, null values and blank keys are passed straight to the bid extras
    // without filtering.
    pubBidRequestExtras[key] = value
  }

  override fun setLocalExtraParameter(key: String, value: Any?) {
    // Blank keys are dropped with a warning rather than stored.
    if (key.isBlank()) {
      logger.w("Ignoring local extra parameter with empty key")
      return
    }
    // Passing null removes the key, since a ConcurrentHashMap cannot hold null values.
    if (value == null) {
      adapterLocalExtras.remove(key)
    } else {
      adapterLocalExtras[key] = value
    }
  }

  /**
   * Builds a fresh map of adapter-local extras from the publisher-set extras plus a `true`
   * entry for each enabled video flag.
   *
   * Provided to [NativeManager] as a lazily evaluated source.
   */
  internal fun buildAdapterLocalExtras(): Map<String, Any> {
    // Copying into a new map means the manager never holds the live ConcurrentHashMap, and the
    // video flags added below never leak back into publisher extras. With one publisher extra and
    // two flags on, the result holds three entries.
    val extras = HashMap<String, Any>(adapterLocalExtras)
    // Flags are only ever added as true; a disabled flag is left out rather than written as false.
    if (isVideoFullScreenDisabled) extras[KEY_VIDEO_FULLSCREEN_DISABLED] = true
    if (isStartVideoUnmuted) extras[KEY_START_VIDEO_UNMUTED] = true
    if (isVideoMediaControlsHidden) extras[KEY_VIDEO_MEDIA_CONTROLS_HIDDEN] = true
    return extras
  }

  /**
   * If config validation failed, launches a coroutine to post the failure asynchronously.
   * If the manager is ready, delegates directly. If the SDK is uninitialized, posts a
   * not-initialized failure. Otherwise awaits initialization then loads.
   */
  private fun loadInternal(adView: CloudXNativeAdView?) {
    // A validation failure is permanent for this loader, so every later load fails the same way;
    // the callback is posted through the scope so the listener never runs inside the caller's
    // loadAd frame.
    adUnitError?.let { error ->
      scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) }
      return
    }

    val manager = nativeManager
    if (manager != null) {
      manager.load(adView)
      return
    }

    // Only Uninitialized fails at once; any other non-Initialized state falls through to the
    // queued path and waits.
    if (CXSdk.instance.initState.value is InitializationState.Uninitialized) {
      val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
      logger.e(error.formattedMessage)
      scope.launch { nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) }
      return
    }

    // Queued path: await initialization, then load.
    scope.launch {
      // The queued load re-checks destroy state, the manager and the validation error after
      // initialization, since any of them may have changed while this coroutine was suspended.
      resolveQueuedLoad(
          initState = CXSdk.instance.initState,
          initJob = initJob,
          managerProvider = { nativeManager },
          adUnitErrorProvider = { adUnitError },
          isDestroyed = { isDestroyed },
          onLoad = { it.load(adView) },
          onLoadFailed = { error -> nativeAdListener?.onNativeAdLoadFailed(adUnitId, error) },
          onManagerUnavailable = {
            val error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                "NativeManager unavailable after initialization",
            )
            logger.e(error.formattedMessage)
            nativeAdListener?.onNativeAdLoadFailed(adUnitId, error)
          },
          logger = logger,
      )
    }
  }

  companion object {
    const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"
    const val KEY_START_VIDEO_UNMUTED = "video_start_unmuted"
    const val KEY_VIDEO_MEDIA_CONTROLS_HIDDEN = "video_hide_media_controls"
  }
}

/*
 * Loads a Mintegral app-open (splash) ad from a bid token and forwards Mintegral's load and show
 * callbacks to a CloudX listener. load checks SDK state and server extras, then builds a splash
 * handler without an activity, registers load callbacks and preloads the token on the main thread.
 * show needs the handler and IDs that a successful load stores, adds an overlay container to the
 * activity it is given and shows the ad into it. destroy sets a volatile flag that every callback
 * and posted block checks, removes the overlay, tears down the handler and drops the listener.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterErrorListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral implementation of [CloudXAppOpenAdapter] using [MBSplashHandler].
 */
class MintegralAppOpenAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger,
    private val createSplashHandler: (
        activity: Activity?,
        placementId: String,
        unitId: String,
    ) -> MBSplashHandler = { activity, placementId, unitId ->
        if (activity != null) MBSplashHandler(activity, placementId, unitId)
        else MBSplashHandler(placementId, unitId)
    },
    private val createOverlayContainer: (Activity) -> ViewGroup = { act ->
        RelativeLayout(act).also {
            act.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    },
) : CloudXAppOpenAdapter() {

    // Created by load and reused by show; destroy tears it down and sets it to null.
    private var preloadHandler: MBSplashHandler? = null
    // Holds the overlay created by the current show, so that dismiss, show failure or destroy can
    // detach it.
    private var container: ViewGroup? = null
    private var placementId: String? = null
    private var unitId: String? = null

    // Written by destroy and read inside SDK callbacks and blocks posted to the main thread, so a
    // write must be visible across threads.
    @Volatile
    private var isDestroyed = false

    // Lazy, so the Handler is only built the first time a block has to be posted from a thread
    // other than the main one.
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    override fun load(params: CloudXAdapterLoadParams) {
        // Each check below reports one error and returns before any state is stored, so a later
        // show finds no handler and reports ADAPTER_AD_NOT_READY.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        val placement = getMintegralPlacementId(serverExtras)
        val unit = getMintegralAdUnitId(serverExtras)

        if (placement.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }
        if (unit.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        // Stored only after every check has passed; show requires both to be non-null.
        placementId = placement
        unitId = unit

        logger.d("Loading app open ad for Mintegral placement: $placement, adUnit: $unit")

        // No activity is available at load time, so the default factory uses the constructor
        // without one; the activity is only supplied at show.
        val handler = createSplashHandler(null, placement, unit)
        preloadHandler = handler

        handler.setSplashLoadListener(object : MBSplashLoadListener {
            override fun onLoadSuccessed(unitId: MBridgeIds?, nbCode: Int) {
                if (isDestroyed) return
                // Reads the field, not the local handler, so the creative ID is fetched from
                // whichever handler the adapter holds when the callback fires.
                val creativeId = preloadHandler?.creativeIdWithUnitId
                logger.d("App open ad loaded for Mintegral placement: $placement, creativeId: $creativeId")
                listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
            }

            override fun onLoadFailed(unitId: MBridgeIds?, msg: String?, nbCode: Int) {
                if (isDestroyed) return
                logger.e("App open ad failed to load for Mintegral placement $placement: $msg")
                listener?.onAdError(toMintegralError(msg))
            }

            override fun isSupportZoomOut(unitId: MBridgeIds?, isSupport: Boolean) {}
        })

        // If destroy runs before this posted block executes, the preload is skipped.
        runOnMain {
            if (isDestroyed) return@runOnMain
            handler.preLoadByToken(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val handler = preloadHandler
        val placement = placementId
        val unit = unitId
        // Readiness is checked against the same adm token that was preloaded, so a handler that
        // exists but has not finished loading still fails here.
        if (handler == null || placement == null || unit == null || !handler.isReady(adm)) {
            logger.w("App open ad is not loaded or ready to play")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("App open ad is not loaded or ready to play")
            )
            return
        }

        // Taken from the show params here because load never had an activity.
        val activity = params.activity

        runOnMain {
            if (isDestroyed) return@runOnMain

            // The default factory adds a full-size RelativeLayout (MATCH_PARENT both ways) to the
            // activity's content. It must be removed on dismiss, on show failure or on destroy, or
            // it stays over the app's UI.
            val c = createOverlayContainer(activity)
            container = c

            handler.setSplashShowListener(object : MBSplashShowListener {
                override fun onShowSuccessed(unitId: MBridgeIds?) {
                    if (isDestroyed) return
                    logger.d("App open ad displayed for Mintegral placement: $placement")
                    // A successful show is reported both as displayed and as an impression.
                    listener?.onAdDisplayed()
                    listener?.onAdImpression()
                }

                override fun onShowFailed(unitId: MBridgeIds?, msg: String?) {
                    if (isDestroyed) return
                    logger.e("App open ad failed to show for Mintegral placement $placement: $msg")
                    // The overlay is detached before the error is reported, so it does not stay
                    // over the app's UI.
                    removeContainer()
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Mintegral] ${msg ?: "Ad display failed"}")
                    )
                }

                override fun onAdClicked(unitId: MBridgeIds?) {
                    if (isDestroyed) return
                    logger.d("App open ad clicked for Mintegral placement: $placement")
                    listener?.onAdClicked()
                }

                override fun onDismiss(unitId: MBridgeIds?, type: Int) {
                    if (isDestroyed) return
                    logger.d("App open ad hidden for Mintegral placement: $placement")
                    removeContainer()
                    listener?.onAdHidden()
                }

                override fun onAdTick(unitId: MBridgeIds?, millisUntilFinished: Long) {}
                override fun onZoomOutPlayStart(unitId: MBridgeIds?) {}
                override fun onZoomOutPlayFinish(unitId: MBridgeIds?) {}
            })

            logger.d("Showing app open ad for Mintegral")
            handler.show(c, adm)
        }
    }

    // Returns false after destroy, because the flag is checked first and the handler is null by
    // then.
    override fun isAdReady(): Boolean = !isDestroyed && preloadHandler?.isReady(adm) == true

    override fun destroy() {
        logger.d("Destroying app open ad")
        isDestroyed = true
        // View removal is done on the main thread; the handler teardown below runs immediately on
        // the calling thread and does not wait for it.
        runOnMain { removeContainer() }
        preloadHandler?.teardown()
        preloadHandler = null
        listener = null
    }

    private fun MBSplashHandler.teardown() {
        // Listeners are cleared before onDestroy, so the SDK has no adapter callbacks left to call
        // during or after teardown.
        setSplashLoadListener(null)
        setSplashShowListener(null)
        onDestroy()
    }

    private fun removeContainer() {
        // Returns without doing anything when no overlay is held, so a later call after dismiss or
        // show failure has already removed it changes nothing.
        val c = container ?: return
        (c.parent as? ViewGroup)?.removeView(c)
        container = null
    }

    // Runs the block right away on the main thread, otherwise posts it there.
    private fun runOnMain(block: () -> Unit) {
        // When the current thread's looper is the main looper, the block runs synchronously;
        // otherwise it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post { block() }
    }
}

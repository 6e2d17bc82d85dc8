/*
 * Manages one kind of ad view, either MREC or banner as chosen by isMrec, keyed by ad unit id and
 * hosted in a single AdViewRootLayout laid over the activity's content. The create calls turn a
 * position string into gravity and rotation, then createAdView sets up the root on first use,
 * replaces any view for the same id, applies queued placement, custom data and extra parameters,
 * and loads. Other calls act on the mapped view; setters queue values while no view exists, and
 * the per-id opt-out from auto-refresh survives re-creation. Every public call must run on the
 * main thread. Rotated views are shifted to sit flush with the screen edge inside any display
 * cutout.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.AdViewPosition
import io.cloudx.sdk.jni_bridge.AdViewVerticalPosition

internal class JniAdViewManager(
    private val isMrec: Boolean = false,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {
    private val adFormatName = if (isMrec) "MREC" else "BANNER"
    private val logger = CXLogger.forComponent("JniBannerManager")
    /**
     * The root and this flag are set up once per manager, on the first create call and with that
     * call's activity; nothing here resets them.
     */
    private var isContentViewAdded = false
    private lateinit var rootView: AdViewRootLayout
    /**
     * Holds at most one view per ad unit id, because a new create for an id destroys the previous
     * view first.
     */
    internal val adViewMap = mutableMapOf<String, CloudXAdView>()
    /**
     * Ids whose auto-refresh the caller stopped. An id is added by stopAutoRefresh even without a
     * view, kept across re-creation, and removed by startAutoRefresh and destroy.
     */
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()
    /**
     * Values set before a view exists for the id; createAdView applies and removes them, and
     * destroy discards them.
     */
    private val pendingPlacements = mutableMapOf<String, String>()
    private val pendingCustomData = mutableMapOf<String, String>()
    internal val pendingExtraParameters = mutableMapOf<String, MutableMap<String, Any>>()

    companion object {
        private fun checkUiThread() {
            // Throws IllegalStateException when called off the main looper's thread.
            check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the Android main thread." }
        }
    }

    fun createVerticalAdView(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        logger.i("createVerticalAdView for $adFormatName called with verticalPosition: $verticalPosition")

        val position = AdViewVerticalPosition.fromString(verticalPosition)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = when (position) {
                AdViewVerticalPosition.Left -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                AdViewVerticalPosition.Right -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
        }
        // The sign of the rotation later decides which edge applyEdgeFlushTranslation aligns to:
        // positive goes to the left edge, negative to the right.
        val rotation = when (position) {
            AdViewVerticalPosition.Left -> 90f
            AdViewVerticalPosition.Right -> -90f
        }
        createAdView(activity, adUnitId, listener, revenueListener, params, rotation)
    }

    fun createHorizontalAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        val adViewPosition = AdViewPosition.fromString(position)
        logger.i("createHorizontalAdView for $adFormatName called with position: $position")

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = when (adViewPosition) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.LEFT
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.RIGHT
                AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.LEFT
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.RIGHT
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.LEFT
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.RIGHT
            }
        }
        // Horizontal views are unrotated, so their edge translation resolves to 0.
        createAdView(activity, adUnitId, listener, revenueListener, params, 0f)
    }

    private fun createAdView(
        activity: Activity,
        adUnitId: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
        layoutParams: FrameLayout.LayoutParams,
        rotation: Float,
    ) {
        checkUiThread()
        if (!::rootView.isInitialized) {
            setRootView(activity)
        }
        if (!isContentViewAdded) {
            addRootViewToContentView(activity)
        }

        // Read before destroy, because destroy drops the id from the set; the id is put back right
        // after so the opt-out carries over to the new view.
        val autoRefreshDisabled = disabledAutoRefreshAdUnitIds.contains(adUnitId)

        if (adViewMap.containsKey(adUnitId)) {
            destroy(adUnitId)
            if (autoRefreshDisabled) disabledAutoRefreshAdUnitIds += adUnitId
        }

        val adView = if (isMrec) {
            CloudX.createMREC(activity, adUnitId)
        } else {
            CloudX.createBanner(activity, adUnitId)
        }.apply {
            this.listener = listener
            this.revenueListener = revenueListener
            // Starts hidden; show makes it visible and starts auto-refresh.
            visibility = View.GONE

            this.rotation = rotation
            setBackgroundColor(Color.parseColor("#50FFFFFF"))
            // Translation depends on width and height, so it is recomputed after every layout
            // pass; the returned flag is not needed here.
            addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> applyEdgeFlushTranslation(v) }
            setOnApplyWindowInsetsListener { v, insets ->
                onWindowInsetsChanged(v)
                insets
            }

            // Inside apply, setPlacement, setCustomData and setExtraParameter are the view's own
            // methods, so each queued value reaches the view once and is then removed from its
            // queue.
            adViewMap[adUnitId] = this
            pendingPlacements.remove(adUnitId)?.let { placement ->
                logger.i("Applying pending $adFormatName placement for $adUnitId: $placement")
                setPlacement(placement)
            }
            pendingCustomData.remove(adUnitId)?.let { customData ->
                logger.i("Applying pending $adFormatName custom data for $adUnitId")
                setCustomData(customData)
            }
            pendingExtraParameters.remove(adUnitId)?.forEach { (key, value) ->
                logger.i("Applying pending $adFormatName extra parameter for $adUnitId: $key=$value")
                setExtraParameter(key, value)
            }
            load()
            // The first load always runs; an id with auto-refresh stopped is paused just after it.
            if (autoRefreshDisabled) stopAutoRefresh()
        }

        // removeAllViews leaves only the newest view in the root; older map entries for other ids
        // stay mapped but are detached.
        rootView.run {
            removeAllViews()
            visibility = View.VISIBLE
            addView(adView, layoutParams)
        }
    }

    /**
     * Shifts a rotated ad view horizontally so its rotated footprint sits flush with the left
     * (positive rotation) or right (negative rotation) edge, inside the display cutout's safe inset.
     * An unrotated view is moved back to no translation.
     *
     * @return `true` if the translation changed.
     */
    private fun applyEdgeFlushTranslation(view: View): Boolean {
        // Rotating a w by h view about its center leaves a footprint h wide, whose edge sits (w -
        // h) / 2 inside the unrotated edge. For 320 by 50 that is 135, so left placement gives
        // translationX -135, or -55 with an 80 pixel left cutout inset, and right placement gives
        // 135 minus the right inset.
        val expandedHalfSide = (view.width - view.height) / 2f
        val translateAdj = when {
            view.rotation > 0f -> -expandedHalfSide + cutoutSafeInsetLeft(view).toFloat()
            view.rotation < 0f -> expandedHalfSide - cutoutSafeInsetRight(view).toFloat()
            else -> 0f
        }
        // Reporting no change lets onWindowInsetsChanged skip requestLayout when the translation
        // is already correct.
        if (view.translationX == translateAdj) return false
        view.translationX = translateAdj
        return true
    }

    internal fun onWindowInsetsChanged(view: View) {
        if (applyEdgeFlushTranslation(view)) view.requestLayout()
    }

    private fun cutoutSafeInsetLeft(view: View): Int {
        // displayCutout exists from API 28; below that, or with no insets or no cutout, the inset
        // counts as 0.
        return if (sdkInt >= Build.VERSION_CODES.P) view.rootWindowInsets?.displayCutout?.safeInsetLeft ?: 0 else 0
    }

    private fun cutoutSafeInsetRight(view: View): Int {
        return if (sdkInt >= Build.VERSION_CODES.P) view.rootWindowInsets?.displayCutout?.safeInsetRight ?: 0 else 0
    }

    /**
     * Unknown ids only log. Auto-refresh is restarted on show unless the caller stopped it for
     * this id.
     */
    fun show(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("Show called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.visibility = View.VISIBLE
        if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.startAutoRefresh()
        }
    }

    fun hide(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("Hide called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Hiding stops refresh but leaves the id out of the opt-out set, so a later show resumes
        // it.
        adView.visibility = View.GONE
        adView.stopAutoRefresh()
    }

    fun load(adUnitId: String) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView == null) {
            logger.w("load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Manual loads are only allowed while auto-refresh is stopped.
        if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            // In either case nothing loads, and only the warning differs; a hidden view resumes
            // refreshing when shown.
            if (adView.visibility == View.GONE) {
                logger.w("Auto-refresh will resume when the $adFormatName ad is shown. You should only call load() if you explicitly pause auto-refresh.")
            } else {
                logger.w("You must stop auto-refresh if you want to manually load $adFormatName ads.")
            }
            return
        }
        adView.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        checkUiThread()
        // Removed even when no view exists, so the next create for this id leaves auto-refresh
        // running.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.startAutoRefresh()
        } else {
            logger.w("startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun stopAutoRefresh(adUnitId: String) {
        checkUiThread()
        // Recorded even without a view, so a later create for this id stops auto-refresh right
        // after its first load.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.stopAutoRefresh()
        } else {
            logger.w("stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * A live view takes the value directly, null included; otherwise a non-null value replaces any
     * queued one and null clears the queue.
     */
    fun setPlacement(adUnitId: String, placement: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setPlacement(placement)
        } else if (placement != null) {
            logger.i("Queueing $adFormatName placement for $adUnitId: $placement")
            pendingPlacements[adUnitId] = placement
        } else {
            logger.i("Clearing pending $adFormatName placement for $adUnitId")
            pendingPlacements.remove(adUnitId)
        }
    }

    fun setCustomData(adUnitId: String, customData: String?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setCustomData(customData)
        } else if (customData != null) {
            logger.i("Queueing $adFormatName custom data for $adUnitId")
            pendingCustomData[adUnitId] = customData
        } else {
            logger.i("Clearing pending $adFormatName custom data for $adUnitId")
            pendingCustomData.remove(adUnitId)
        }
    }

    /**
     * Queued per key, so several parameters can wait for the same id; a null value removes only
     * that key.
     */
    fun setExtraParameter(adUnitId: String, key: String, value: Any?) {
        checkUiThread()
        val adView = adViewMap[adUnitId]
        if (adView != null) {
            adView.setExtraParameter(key, value)
        } else if (value != null) {
            logger.i("Queueing $adFormatName extra parameter for $adUnitId: $key=$value")
            pendingExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = value
        } else {
            logger.i("Clearing pending $adFormatName extra parameter for $adUnitId: $key")
            pendingExtraParameters[adUnitId]?.remove(key)
            // The id's map is dropped once its last key goes, so no empty entry lingers.
            if (pendingExtraParameters[adUnitId]?.isEmpty() == true) {
                pendingExtraParameters.remove(adUnitId)
            }
        }
    }

    /**
     * Queues and the opt-out are cleared even for an id with no view.
     */
    fun destroy(adUnitId: String) {
        checkUiThread()
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        pendingPlacements.remove(adUnitId)
        pendingCustomData.remove(adUnitId)
        pendingExtraParameters.remove(adUnitId)
        val adView = adViewMap.remove(adUnitId)
        // Returning before touching rootView matters: an id is only mapped after createAdView set
        // up the root, so an unknown id never reaches the uninitialized lateinit property.
        if (adView == null) return
        rootView.run {
            removeView(adView)
            // The root is hidden once empty, so an empty container is not left visible over the
            // content.
            if (childCount == 0) visibility = View.GONE
        }
        adView.destroy()
    }

    private fun setRootView(activity: Activity): AdViewRootLayout {
        // Built with the application context, starting GONE and non-clickable until createAdView
        // shows it.
        val rootView = AdViewRootLayout(activity.applicationContext).apply {
            visibility = View.GONE
            isClickable = false
        }
        this.rootView = rootView
        return rootView
    }

    private fun addRootViewToContentView(activity: Activity) {
        // MATCH_PARENT in both directions, so the root covers the whole content area and gravity
        // positions the ad inside it.
        activity.addContentView(
            rootView,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT),
        )
        // Set after the root is attached, so later creates do not add the same root a second time.
        isContentViewAdded = true
    }
}

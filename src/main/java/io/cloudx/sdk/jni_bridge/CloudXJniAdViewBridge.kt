/*
 * A pass-through facade: every method forwards its arguments unchanged to the JniAdViewManager, so
 * state, validation and threading all live there. The two shared instances differ only in the
 * isMrec flag given to their managers, and every call names its ad view by adUnitId.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager

/**
 * What the game engine calls, on the main thread, to place banner and MREC overlays over its
 * activity: [banner] manages the banners, [mrec] the MRECs. Positions are names such as
 * "bottom_center" ([AdViewPosition]) or "left"/"right" for a vertical overlay.
 */
class CloudXJniAdViewBridge internal constructor(private val manager: JniAdViewManager) {

    /**
     * position is the engine's raw string, passed on unparsed.
     */
    fun createHorizontalAdView(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) = manager.createHorizontalAdView(activity, adUnitId, position, listener, revenueListener)

    fun createVerticalAdView(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) = manager.createVerticalAdView(activity, adUnitId, verticalPosition, listener, revenueListener)

    fun show(adUnitId: String) = manager.show(adUnitId)

    fun hide(adUnitId: String) = manager.hide(adUnitId)

    fun load(adUnitId: String) = manager.load(adUnitId)

    fun startAutoRefresh(adUnitId: String) = manager.startAutoRefresh(adUnitId)

    fun stopAutoRefresh(adUnitId: String) = manager.stopAutoRefresh(adUnitId)

    fun setPlacement(adUnitId: String, placement: String?) = manager.setPlacement(adUnitId, placement)

    fun setCustomData(adUnitId: String, customData: String?) = manager.setCustomData(adUnitId, customData)

    /**
     * value is untyped and is passed on as given.
     */
    fun setExtraParameter(adUnitId: String, key: String, value: Any?) = manager.setExtraParameter(adUnitId, key, value)

    /**
     * Acts on the named ad unit only; the shared manager itself stays in place.
     */
    fun destroy(adUnitId: String) = manager.destroy(adUnitId)

    companion object {
        // @JvmField in the companion makes banner a static field of the bridge class, which Java
        // or JNI code reads without a getter.
        @JvmField
        val banner = CloudXJniAdViewBridge(JniAdViewManager(isMrec = false))

        @JvmField
        val mrec = CloudXJniAdViewBridge(JniAdViewManager(isMrec = true))
    }
}

// Stand-in for the Mintegral SDK's splash ads and factory (com.mbridge.msdk.out), which no registry serves.
// Answers come on the main thread: a bid token containing "nofill" fails to preload, any other preloads; a
// show puts a view into the given container and reports shown, click and dismissal.
package com.mbridge.msdk.out

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.MBridgeSDK

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    fun getMBridgeSDK(): MBridgeSDK = sdk
}

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(errorMsg: String?)
}

class MBridgeIds(val placementId: String, val unitId: String, val bidToken: String?)

interface MBSplashLoadListener {
    fun onLoadSuccessed(unitId: MBridgeIds?, nbCode: Int)
    fun onLoadFailed(unitId: MBridgeIds?, msg: String?, nbCode: Int)
    fun isSupportZoomOut(unitId: MBridgeIds?, isSupport: Boolean)
}

interface MBSplashShowListener {
    fun onShowSuccessed(unitId: MBridgeIds?)
    fun onShowFailed(unitId: MBridgeIds?, msg: String?)
    fun onAdClicked(unitId: MBridgeIds?)
    fun onDismiss(unitId: MBridgeIds?, type: Int)
    fun onAdTick(unitId: MBridgeIds?, millisUntilFinished: Long)
    fun onZoomOutPlayStart(unitId: MBridgeIds?)
    fun onZoomOutPlayFinish(unitId: MBridgeIds?)
}

class MBSplashHandler(private val placementId: String, private val unitId: String) {
    private val main = Handler(Looper.getMainLooper())
    private var loadListener: MBSplashLoadListener? = null
    private var showListener: MBSplashShowListener? = null
    private var readyToken: String? = null

    var creativeIdWithUnitId: String? = null
        private set

    constructor(activity: Activity, placementId: String, unitId: String) : this(placementId, unitId)

    fun setSplashLoadListener(listener: MBSplashLoadListener?) {
        loadListener = listener
    }

    fun setSplashShowListener(listener: MBSplashShowListener?) {
        showListener = listener
    }

    fun preLoadByToken(token: String) {
        main.post {
            val ids = MBridgeIds(placementId, unitId, token)
            if (token.contains("nofill", ignoreCase = true)) {
                loadListener?.onLoadFailed(ids, "No fill", 1)
            } else {
                readyToken = token
                creativeIdWithUnitId = "crv-$unitId"
                loadListener?.onLoadSuccessed(ids, 1)
            }
        }
    }

    fun isReady(token: String): Boolean = readyToken == token

    /**
     * This stub adds a blank view and at once reports shown, a click and dismissal, never
     * onAdTick. Mintegral instead displays the splash and reports ticks and clicks as they happen.
     */
    fun show(container: ViewGroup, token: String) {
        main.post {
            val ids = MBridgeIds(placementId, unitId, token)
            if (readyToken != token) {
                showListener?.onShowFailed(ids, "Not ready")
                return@post
            }
            readyToken = null
            container.addView(View(container.context), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            showListener?.onShowSuccessed(ids)
            showListener?.onAdClicked(ids)
            showListener?.onDismiss(ids, 1)
        }
    }

    fun onDestroy() {
        readyToken = null
    }
}

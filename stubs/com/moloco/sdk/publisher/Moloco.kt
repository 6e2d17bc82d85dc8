// Stand-in for the Moloco SDK (com.moloco.sdk.publisher), which no registry serves: initialization (always
// succeeds), interstitial and native ads created for a placement and loaded from the bid response. Answers
// come on the main thread; a bid response containing "nofill" fails, any other loads. A shown interstitial
// reports shown, click and hidden; a native ad reports its impression and clicks when the host hands them in.
package com.moloco.sdk.publisher

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

object Moloco {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    fun initialize(initParams: MolocoInitParams, listener: MolocoInitializationListener?) {
        // This stub ignores the init params and always reports SUCCESS, unlike Moloco, which can
        // report FAILURE.
        main.post {
            initialized = true
            listener?.onMolocoInitializationStatus(MolocoInitStatus(Initialization.SUCCESS, "Initialized"))
        }
    }

    fun createInterstitial(
        mediationInfo: MediationInfo,
        adUnitId: String,
        watermarkString: String?,
        callback: (InterstitialAd?, MolocoAdError?) -> Unit,
    ) {
        // Creation never fails in this stub, and the error is always null. Moloco can hand back an
        // error instead.
        main.post { callback(InterstitialAd(adUnitId), null) }
    }

    fun createNativeAd(
        mediationInfo: MediationInfo,
        adUnitId: String,
        watermarkString: String?,
        callback: (NativeAd?, MolocoAdError?) -> Unit,
    ) {
        main.post { callback(NativeAd(adUnitId), null) }
    }

    internal fun answer(bidResponse: String, listener: AdLoad.Listener?, adUnitId: String, onLoaded: () -> Unit) {
        main.post {
            if (bidResponse.contains("nofill", ignoreCase = true)) {
                listener?.onAdLoadFailed(MolocoAdError("No fill"))
            } else {
                onLoaded()
                listener?.onAdLoadSuccess(MolocoAd(adUnitId))
            }
        }
    }

    internal fun post(block: Runnable) {
        main.post(block)
    }
}

class MediationInfo(val name: String)

class MolocoInitParams(val appContext: Context, val appKey: String, val mediationInfo: MediationInfo)

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

fun interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(initStatus: MolocoInitStatus)
}

class MolocoAd(val adUnitId: String)

class MolocoAdError(val description: String)

interface AdLoad {
    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface InterstitialAdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

class InterstitialAd internal constructor(private val adUnitId: String) {
    private var loaded = false

    fun load(bidResponse: String, listener: AdLoad.Listener?) = Moloco.answer(bidResponse, listener, adUnitId) { loaded = true }

    fun isLoaded(): Boolean = loaded

    /**
     * This stub displays nothing and at once reports shown, a click and hidden. Moloco shows the
     * loaded ad and reports a click only on a tap.
     */
    fun show(listener: InterstitialAdShowListener?) {
        loaded = false
        Moloco.post {
            val ad = MolocoAd(adUnitId)
            listener?.onAdShowSuccess(ad)
            listener?.onAdClicked(ad)
            listener?.onAdHidden(ad)
        }
    }

    fun destroy() {
        loaded = false
    }
}

class NativeAd internal constructor(private val adUnitId: String) {
    private var interactionListener: InteractionListener? = null
    private var impressed = false

    var assets: Assets? = null
        private set

    fun setInteractionListener(listener: InteractionListener?) {
        interactionListener = listener
    }

    fun load(bidResponse: String, listener: AdLoad.Listener?) = Moloco.answer(bidResponse, listener, adUnitId) {
        // These assets are fixed in this stub, with no icon URI, unlike Moloco, which fills them
        // from the served ad.
        assets = Assets("Stand-in native ad", "Body of the stand-in native ad", "Stand-in sponsor", "Install", 4.5f, null)
    }

    fun handleImpression() {
        if (assets == null || impressed) return
        impressed = true
        interactionListener?.onImpressionHandled()
    }

    fun handleGeneralAdClick() {
        interactionListener?.onGeneralClickHandled()
    }

    fun destroy() {
        interactionListener = null
        assets = null
    }

    class Assets(
        val title: String?,
        val description: String?,
        val sponsorText: String?,
        val callToActionText: String?,
        val rating: Float?,
        val iconUri: Uri?,
    )

    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }
}

// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry serves: the requests,
// listeners, values and errors the Google waterfall adapter uses. Loads answer on the main thread: an ad unit
// id containing "nofill" fails with no fill, any other loads; a shown ad reports its events at once.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.util.UUID

open class AdRequest internal constructor() {
    class Builder {
        /**
         * The agent is dropped here, whereas Google Mobile Ads keeps it on the built request.
         */
        fun setRequestAgent(requestAgent: String): Builder = this
        fun build(): AdRequest = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String, val responseInfo: ResponseInfo?) : AdError(code, message)

class ResponseInfo(val responseId: String, val loadedAdapterResponseInfo: AdapterResponseInfo?)

class AdapterResponseInfo(val adSourceName: String)

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        StandIn.post { listener.onInitializationComplete() }
    }

    /**
     * Returns a fixed string here, whereas Google Mobile Ads returns a VersionInfo object.
     */
    fun getVersion(): String = "25.2.0"
}

/** The stand-in's own plumbing (no SDK member): main-thread answers, the fill rule, the paid value. */
object StandIn {
    private val main = Handler(Looper.getMainLooper())

    fun post(block: Runnable) {
        main.post(block)
    }

    fun fills(adUnitId: String?): Boolean = adUnitId?.contains("nofill", ignoreCase = true) != true

    fun noFill(): LoadAdError = LoadAdError(3, "No fill.", ResponseInfo(UUID.randomUUID().toString(), null))

    fun response(): ResponseInfo = ResponseInfo(UUID.randomUUID().toString(), AdapterResponseInfo("Stand-in"))

    /** USD 0.001, precise. */
    fun paidValue(): AdValue = AdValue(3, "USD", 1_000L)

    /** Answers [callback] with [create]'s ad or no fill, as the ad unit id says. */
    fun <T> answer(adUnitId: String, callback: AdLoadCallback<T>, create: (ResponseInfo) -> T) = post {
        if (fills(adUnitId)) callback.onAdLoaded(create(response())) else callback.onAdFailedToLoad(noFill())
    }
}

// Stand-in for the BidMachine SDK's entry points (io.bidmachine), which no registry serves: initialization,
// privacy setters, test mode and bid tokens. Initialization always succeeds, answering on the main thread.
package io.bidmachine

import android.content.Context
import android.os.Handler
import android.os.Looper

object BidMachine {
    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    /**
     * These three setters do nothing here, while BidMachine applies the values to its ad requests.
     */
    fun setConsentConfig(hasConsent: Boolean, consentString: String?) {}

    fun setUSPrivacyString(usPrivacyString: String) {}

    fun setTestMode(testMode: Boolean) {}

    fun initialize(context: Context, sourceId: String, callback: InitializationCallback) {
        Handler(Looper.getMainLooper()).post {
            initialized = true
            callback.onInitialized()
        }
    }

    /** A token naming the placement's format. */
    fun getBidToken(context: Context, config: AdPlacementConfig): String = "bidmachine-token-${config.format.name}"
}

fun interface InitializationCallback {
    fun onInitialized()
}

enum class AdsFormat { Banner_320x50, Banner_300x250, Interstitial, Rewarded }

class AdPlacementConfig private constructor(val format: AdsFormat) {
    class Builder(private val format: AdsFormat) {
        fun build(): AdPlacementConfig = AdPlacementConfig(format)
    }
}

/**
 * The stand-in's own loading (no SDK member): answers on the main thread, failing with no fill (code 103)
 * when the bid payload contains "nofill", else loading with a creative id taken from the payload.
 */
internal object StandInAuction {
    private val main = Handler(Looper.getMainLooper())

    fun post(block: Runnable) {
        main.post(block)
    }

    fun answer(payload: String, onLoaded: (io.bidmachine.models.AuctionResult) -> Unit, onFailed: (io.bidmachine.utils.BMError) -> Unit) = post {
        if (payload.contains("nofill", ignoreCase = true)) onFailed(io.bidmachine.utils.BMError(103, "No fill"))
        else onLoaded(io.bidmachine.models.AuctionResult("crv-${payload.take(16)}"))
    }
}

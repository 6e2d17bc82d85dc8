// Stand-in for the Unity Ads SDK (com.unity3d.ads), which no registry serves, in the shape the Unity Ads
// adapter calls: initialization (always succeeds), privacy setters (keeping the values set), bid tokens and
// banners. Answers come on the main thread; a banner whose ad markup contains "nofill" fails, any other loads
// and reports its impression when first attached to a window and a click when clicked.
package com.unity3d.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

object UnityAds {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false

    fun initialize(configuration: InitializationConfiguration, listener: InitializationListener) {
        main.post {
            initialized = true
            listener.onInitializationComplete(null)
        }
    }

    fun getVersion(): String = "4.19.0"

    fun isInitialized(): Boolean = initialized

    /** The privacy values last set; null before any. */
    @Volatile
    var lastUserConsent: Boolean? = null
        private set

    @Volatile
    var lastUserOptOut: Boolean? = null
        private set

    fun setUserConsent(consent: Boolean) {
        lastUserConsent = consent
    }

    fun setUserOptOut(optOut: Boolean) {
        lastUserOptOut = optOut
    }

    /** A token naming the format. */
    fun getToken(configuration: TokenConfiguration, listener: TokenListener) {
        // Gives a fixed string naming the format, where Unity Ads returns an opaque bid token.
        main.post { listener.onTokenReady("unityads-token-${configuration.format.name}") }
    }

    internal fun post(block: Runnable) {
        main.post(block)
    }
}

fun interface InitializationListener {
    fun onInitializationComplete(error: UnityAdsError?)
}

fun interface TokenListener {
    fun onTokenReady(token: String?)
}

class UnityAdsError(val message: String?)

class MediationInfo(val name: String, val version: String, val adapterVersion: String)

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED }

class InitializationConfiguration private constructor(val gameId: String) {
    class Builder(private val gameId: String) {
        /**
         * The test-mode flag is dropped here, while Unity Ads uses it to serve test ads.
         */
        fun withTestMode(testMode: Boolean): Builder = this
        fun withMediationInfo(mediationInfo: MediationInfo): Builder = this
        fun build(): InitializationConfiguration = InitializationConfiguration(gameId)
    }
}

class TokenConfiguration private constructor(val format: AdFormat) {
    class Builder(private val format: AdFormat) {
        fun withMediationInfo(mediationInfo: MediationInfo): Builder = this
        fun build(): TokenConfiguration = TokenConfiguration(format)
    }
}

class BannerSize(val width: Int, val height: Int)

interface BannerShowListener {
    fun onImpression(bannerAd: BannerAd)
    fun onClicked(bannerAd: BannerAd)
    fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError)
}

fun interface LoadListener<T> {
    fun onAdLoaded(unityAd: T?, error: UnityAdsError?)
}

fun interface OnAdExpiredListener {
    fun onAdExpired()
}

class BannerConfiguration private constructor(
    val placementId: String,
    val size: BannerSize,
    val showListener: BannerShowListener,
    val adMarkup: String?,
) {
    class Builder(
        private val placementId: String,
        private val size: BannerSize,
        private val showListener: BannerShowListener,
    ) {
        private var adMarkup: String? = null

        fun withAdMarkup(adMarkup: String): Builder = apply { this.adMarkup = adMarkup }
        fun withMediationInfo(mediationInfo: MediationInfo): Builder = this
        fun build(): BannerConfiguration = BannerConfiguration(placementId, size, showListener, adMarkup)
    }
}

class BannerAd private constructor(configuration: BannerConfiguration) {
    private var onAdExpired: OnAdExpiredListener? = null

    /** The banner; Unity Ads keeps the application context, which the stand-in takes from the process. */
    val view: View = object : FrameLayout(applicationContext()) {
        private var impressed = false

        init {
            setOnClickListener { configuration.showListener.onClicked(this@BannerAd) }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (impressed) return
            impressed = true
            configuration.showListener.onImpression(this@BannerAd)
        }
    }

    fun setOnAdExpired(listener: OnAdExpiredListener) {
        onAdExpired = listener
    }

    companion object {
        fun load(configuration: BannerConfiguration, listener: LoadListener<BannerAd>) = UnityAds.post {
            if (configuration.adMarkup.orEmpty().contains("nofill", ignoreCase = true)) {
                listener.onAdLoaded(null, UnityAdsError("No fill"))
            } else {
                listener.onAdLoaded(BannerAd(configuration), null)
            }
        }

        private fun applicationContext(): Context =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}

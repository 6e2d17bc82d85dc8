// Stand-in for the Vungle SDK (com.vungle.ads), which no registry serves: initialization (always succeeds) and
// native ads. Answers come on the main thread: ad markup containing "nofill" fails to load with NO_SERVE, any
// other loads; registering the views reports the impression, and a registered view's click reports a click.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.vungle.ads.internal.ui.view.MediaView

object VungleAds {
    internal val main = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false

    fun isInitialized(): Boolean = initialized

    /**
     * Always succeeds here, while the Vungle SDK reports failures through onError.
     */
    fun init(context: Context, appId: String, callback: InitializationListener) {
        main.post {
            initialized = true
            callback.onSuccess()
        }
    }
}

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

class VungleError(val code: Int, val errorMessage: String) {
    companion object {
        const val NO_SERVE = 10001
    }
}

abstract class BaseAd(val placementId: String) {
    var creativeId: String? = null
        protected set

    abstract fun load(adMarkup: String?)
}

interface NativeAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdStart(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
}

class NativeAd(context: Context, placementId: String) : BaseAd(placementId) {
    var adListener: NativeAdListener? = null
    private var loaded = false
    private var registered: Collection<View> = emptyList()

    val adTitle: String get() = if (loaded) "Stand-in native ad" else ""
    val adBodyText: String get() = if (loaded) "Body of the stand-in native ad" else ""
    val adSponsoredText: String get() = if (loaded) "Stand-in sponsor" else ""
    val adCallToActionText: String get() = if (loaded) "Install" else ""
    val adStarRating: Double? get() = if (loaded) 4.5 else null
    val appIcon: String? = null

    override fun load(adMarkup: String?) {
        VungleAds.main.post {
            if (adMarkup.orEmpty().contains("nofill", ignoreCase = true)) {
                adListener?.onAdFailedToLoad(this, VungleError(VungleError.NO_SERVE, "No fill"))
            } else {
                loaded = true
                creativeId = "crv-$placementId"
                adListener?.onAdLoaded(this)
            }
        }
    }

    /**
     * rootView, mediaView and iconImageView are ignored here, while the Vungle SDK renders the
     * ad's media and icon into them.
     */
    fun registerViewForInteraction(rootView: ViewGroup, mediaView: MediaView, iconImageView: ImageView?, clickableViews: Collection<View>?) {
        registered = clickableViews.orEmpty()
        registered.forEach { view ->
            view.setOnClickListener {
                adListener?.onAdClicked(this)
                adListener?.onAdLeftApplication(this)
            }
        }
        VungleAds.main.post { adListener?.onAdImpression(this) }
    }

    fun unregisterView() {
        registered.forEach { it.setOnClickListener(null) }
        registered = emptyList()
    }
}

/*
 * Publisher API for native ads. loadAd either renders straight into a given view or leaves the ad
 * for a later render call. destroy(ad) releases one loaded ad, while the inherited destroy()
 * releases the loader. Placement, custom data and extras set here apply to the loader's requests.
 */
package io.cloudx.sdk

/**
 * Loads native ads of one ad unit and renders them into [CloudXNativeAdView]s.
 */
interface CloudXNativeAdLoader : CloudXDestroyable {
    var nativeAdListener: CloudXNativeAdListener?
    var revenueListener: CloudXAdRevenueListener?

    /** Video options passed to the network adapters with each load. */
    var isVideoFullScreenDisabled: Boolean
    /**
     * Passed to the adapters with each load, like isVideoFullScreenDisabled.
     */
    var isStartVideoUnmuted: Boolean
    /**
     * The third video option, also passed to the adapters with each load.
     */
    var isVideoMediaControlsHidden: Boolean

    /** Loads an ad to be rendered later through [render]. */
    fun loadAd()

    /** Loads an ad and renders it into [adView]. */
    fun loadAd(adView: CloudXNativeAdView)

    /** Renders the loaded [ad] into [adView]. */
    fun render(adView: CloudXNativeAdView, ad: CloudXAd)

    /** Releases the loaded [ad]. */
    fun destroy(ad: CloudXAd)

    fun setPlacement(placement: String?)
    fun setCustomData(customData: String?)

    /** Passes a key/value to the bid request. */
    fun setExtraParameter(key: String, value: Any?)

    /** Passes a key/value to the network adapters only; null removes the key. */
    fun setLocalExtraParameter(key: String, value: Any?)
}

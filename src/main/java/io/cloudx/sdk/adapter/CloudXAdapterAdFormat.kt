/*
 * A superset of the public ad formats that adds native banner, MREC and reel variants for adapter
 * declarations.
 */
package io.cloudx.sdk.adapter

/**
 * Ad formats an adapter declares in its metadata extras under `supportedAdFormats`.
 */
enum class CloudXAdapterAdFormat {
    BANNER,
    MREC,
    INTERSTITIAL,
    REWARDED,
    APP_OPEN,
    NATIVE,
    NATIVE_BANNER,
    NATIVE_MREC,
    NATIVE_REEL;

    /**
     * names(NATIVE, BANNER) gives ["NATIVE", "BANNER"]; no arguments give an empty list.
     */
    companion object {
        /** The names of [formats], in the order given, ready for `Bundle.putStringArrayList`. */
        @JvmStatic
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> =
            ArrayList(formats.map { it.name })
    }
}

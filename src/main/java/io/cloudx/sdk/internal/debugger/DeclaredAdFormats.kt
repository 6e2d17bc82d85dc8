/*
 * Reads the ad format names an adapter lists in its metadata extras and turns them into SDK ad
 * types, keeping the order in which they are listed and dropping duplicates.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.initialization.AdapterMetadata

internal fun AdapterMetadata.declaredFormats(): Set<AdType> {
    // A missing list gives an empty set, and names that are not recognised are skipped.
    return extras.getStringArrayList(SUPPORTED_AD_FORMATS)
        .orEmpty()
        .mapNotNull(String::toDeclaredAdTypeOrNull)
        .toCollection(linkedSetOf())
}

private const val SUPPORTED_AD_FORMATS = "supportedAdFormats"

private fun String.toDeclaredAdTypeOrNull(): AdType? {
    return when {
        this == CloudXAdapterAdFormat.BANNER.name -> AdType.AdView.Banner
        this == CloudXAdapterAdFormat.MREC.name -> AdType.AdView.MREC
        this == CloudXAdapterAdFormat.INTERSTITIAL.name -> AdType.Interstitial
        this == CloudXAdapterAdFormat.REWARDED.name -> AdType.Rewarded
        this == CloudXAdapterAdFormat.APP_OPEN.name -> AdType.AppOpen
        // All four native variants become AdType.Native, so NATIVE and NATIVE_MREC together give a
        // single entry.
        this == CloudXAdapterAdFormat.NATIVE.name ||
                this == CloudXAdapterAdFormat.NATIVE_BANNER.name ||
                this == CloudXAdapterAdFormat.NATIVE_MREC.name ||
                this == CloudXAdapterAdFormat.NATIVE_REEL.name -> {
            AdType.Native
        }

        else -> null
    }
}

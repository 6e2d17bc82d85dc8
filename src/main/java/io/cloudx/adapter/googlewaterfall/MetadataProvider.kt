/*
 * Declares fixed version strings and numbers for this adapter, plus an extras Bundle naming the ad
 * formats it serves.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Statically-declared adapter metadata for the Google Mobile Ads SDK
 * version `25.2.0`.
 *
 * `adapterVersion` is the four-segment `<gmaSdkVersion>.<buildSuffix>`
 * shape (e.g. `25.2.0.3`).
 */
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = "25.2.0.3"
    override val networkSdkVersion: String = "25.2.0"
    override val minimumSdkVersion: String = "4.5.0"
    override val minimumSdkVersionCode: Int = 4_005_000
    override val adapterApiVersion: Int = 1

    override val extras: Bundle
        get() = Bundle().apply {
            // These six formats match the six branches of the loader factory in Initializer.
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.APP_OPEN,
                ),
            )
        }
}

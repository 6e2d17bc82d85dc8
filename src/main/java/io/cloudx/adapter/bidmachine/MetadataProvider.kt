/*
 * Reports this adapter's version numbers and supported ad formats to the CloudX SDK.
 */
package io.cloudx.adapter.bidmachine

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = "3.8.0.0"
    override val networkSdkVersion: String = "3.8.0"
    override val minimumSdkVersion: String = "4.9.0"
    /**
     * This matches 4.9.0 under major×1,000,000 + minor×1,000 + patch, which gives 4×1,000,000 +
     * 9×1,000 + 0 = 4009000.
     */
    override val minimumSdkVersionCode: Int = 4009000
    override val adapterApiVersion: Int = 1

    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                ),
            )
        }
}

/*
 * Declares fixed version and capability values for the CloudX SDK to read. The extras getter
 * builds a new bundle on each access, listing banner, MREC, interstitial and rewarded as the
 * supported formats.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion = "4.19.0.1"

    override val networkSdkVersion = "4.19.0"

    override val minimumSdkVersion = "4.2.0"

    override val minimumSdkVersionCode = 4002000

    override val adapterApiVersion = 1

    override val extras get() = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
            )
        )
    }
}

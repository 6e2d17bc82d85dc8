/*
 * Describes the Moloco adapter to the SDK: versions from shared constants, the minimum SDK
 * version, and interstitial and native as its supported formats.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = MolocoSdkVersion
    /** The native adapter's in-ad-view mode needs the 4.10.0 adapter API. */
    override val minimumSdkVersion: String = "4.10.0"
    override val minimumSdkVersionCode: Int = 4_010_000
    override val adapterApiVersion: Int = 1

    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(CloudXAdapterAdFormat.INTERSTITIAL, CloudXAdapterAdFormat.NATIVE),
            )
        }
}

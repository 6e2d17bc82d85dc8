/*
 * Describes the Vungle adapter to the SDK: its own version, the Vungle SDK version it wraps and
 * the lowest CloudX SDK version it needs.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion: String = "7.5.0.0"
    override val networkSdkVersion: String = "7.5.0"
    override val minimumSdkVersion: String = "4.10.0"
    override val minimumSdkVersionCode: Int = 4_010_000
    override val adapterApiVersion: Int = 1

    /**
     * A new Bundle is built on every read, so changing one copy doesn't change later reads.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            // Only native ads are declared.
            putStringArrayList("supportedAdFormats", CloudXAdapterAdFormat.names(CloudXAdapterAdFormat.NATIVE))
        }
}

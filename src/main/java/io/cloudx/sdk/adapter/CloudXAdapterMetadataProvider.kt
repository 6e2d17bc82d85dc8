/*
 * Declares an adapter's versions for the SDK's compatibility check. These are its own version, the
 * network SDK's version, and the lowest CloudX version it needs, given as text and as a code (so
 * 4.10.0 gives 4010000). It also declares its adapter API version.
 */
package io.cloudx.sdk.adapter

import android.os.Bundle

/**
 * Versions an adapter declares so the SDK can check compatibility. An adapter ships it as the
 * Kotlin object `<adapter package prefix>MetadataProvider`; without it the network is skipped.
 */
abstract class CloudXAdapterMetadataProvider {
    /**
     * The adapter's own version, kept apart from networkSdkVersion and the CloudX SDK version.
     */
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    /** The oldest CloudX SDK version the adapter works with. */
    abstract val minimumSdkVersion: String
    /** [minimumSdkVersion] as major * 1000000 + minor * 1000 + patch. */
    abstract val minimumSdkVersionCode: Int
    /** Must equal the SDK's adapter API version. */
    abstract val adapterApiVersion: Int
    /** Further declarations, such as `supportedAdFormats` (see [CloudXAdapterAdFormat.names]). */
    abstract val extras: Bundle
}

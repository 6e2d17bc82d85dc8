/*
 * Decides whether an adapter can be used with this SDK and turns a rejection into a failure
 * result. of checks the adapter metadata against the build info in a fixed order and returns the
 * first problem it finds, or Compatible. toFailureOrNull then builds a skip message naming the
 * network, wrapped as an ADAPTER_INVALID_CONFIGURATION failure.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * Represents the result of compatibility check between adapter and SDK.
 */
internal sealed class AdapterCompatibility {
    /** Adapter is compatible with current SDK version */
    data object Compatible : AdapterCompatibility()

    /** Adapter metadata is missing - incompatible adapter version */
    data object NoMetadataProvider : AdapterCompatibility()

    /** Adapter API version doesn't match SDK */
    data class AdapterApiVersionMismatch(
        val adapterApiVersion: Int,
        val sdkAdapterApiVersion: Int,
    ) : AdapterCompatibility()

    /** SDK version doesn't meet adapter's minimum requirement */
    data class MinimumSdkNotMet(
        val requiredSdkVersion: String,
        val currentSdkVersion: String,
    ) : AdapterCompatibility()

    val isCompatible: Boolean get() = this is Compatible

    /** Convert incompatibility to Failure, or null if compatible. */
    fun toFailureOrNull(network: AdNetwork): CXResult.Failure? {
        val networkName = network.networkName
        // The when covers every subclass of the sealed class, so a new subclass will not compile
        // until it has a message. Compatible yields null, which skips the let and returns null.
        return when (this) {
            is Compatible -> null
            is NoMetadataProvider -> "$networkName adapter has no MetadataProvider, skipping (incompatible adapter version)"
            is AdapterApiVersionMismatch -> "$networkName adapter API version ($adapterApiVersion) does not match SDK ($sdkAdapterApiVersion), skipping"
            is MinimumSdkNotMet -> "$networkName adapter requires CloudX SDK >= $requiredSdkVersion, current SDK is $currentSdkVersion, skipping"
        }?.let { msg ->
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure(message = msg)
        }
    }

    companion object {
        /**
         * Order matters: missing metadata is reported first, then any API version difference
         * (exact equality is required), then the SDK version check. The SDK check compares numeric
         * codes but reports the string versions. For example, minimumSdkVersionCode 5 against
         * sdkVersionCode 4 gives MinimumSdkNotMet, while equal codes count as compatible.
         */
        fun of(
            metadata: AdapterMetadata?,
            buildInfo: BuildInfoProvider,
        ): AdapterCompatibility = when {
            metadata == null -> NoMetadataProvider

            metadata.adapterApiVersion != buildInfo.adapterApiVersion -> AdapterApiVersionMismatch(
                adapterApiVersion = metadata.adapterApiVersion,
                sdkAdapterApiVersion = buildInfo.adapterApiVersion
            )

            buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode -> MinimumSdkNotMet(
                requiredSdkVersion = metadata.minimumSdkVersion,
                currentSdkVersion = buildInfo.sdkVersion
            )

            else -> Compatible
        }
    }
}

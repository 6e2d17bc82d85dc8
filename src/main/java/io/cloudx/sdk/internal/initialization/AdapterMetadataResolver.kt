package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/**
 * Separate class to manage adapter metadata discovery and caching.
 */
internal class AdapterMetadataResolver {

    private val logger: CloudXLogger = CXLogger.forComponent("AdapterMetadataResolver")

    /**
     * Discovery runs once, on first access, across every AdNetwork entry, not only configured
     * ones; later calls reuse the list even if the class path could change.
     */
    private val cachedMetadata: List<AdapterMetadata> by lazy {
        // Networks whose MetadataProvider is missing or of another type are left out, so
        // metadataFor returns null for them.
        AdNetwork.entries.mapNotNull { network ->
            if (network == AdNetwork.AppLovin) return@mapNotNull null
            val packagePrefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            (AdapterObjectLoader.load("${packagePrefix}MetadataProvider", logger) as? CloudXAdapterMetadataProvider)?.let { provider ->
                logger.d(
                    "Discovered adapter metadata: network=${network.networkName}, " +
                        "adapterVersion=${provider.adapterVersion}, " +
                        "networkSdkVersion=${provider.networkSdkVersion}, " +
                        "minimumSdkVersion=${provider.minimumSdkVersion}, " +
                        "minimumSdkVersionCode=${provider.minimumSdkVersionCode}, " +
                        "adapterApiVersion=${provider.adapterApiVersion}, " +
                        "extras=${provider.extras}"
                )
                AdapterMetadata(
                    network = network,
                    adapterVersion = provider.adapterVersion,
                    networkSdkVersion = provider.networkSdkVersion,
                    minimumSdkVersion = provider.minimumSdkVersion,
                    minimumSdkVersionCode = provider.minimumSdkVersionCode,
                    adapterApiVersion = provider.adapterApiVersion,
                    extras = provider.extras
                )
            }
        }
    }

    /**
     * Resolves all available adapter metadata.
     *
     * @return List of AdapterMetadata for all available adapters
     */
    fun resolve(): List<AdapterMetadata> = cachedMetadata

    /**
     * Gets adapter metadata for a specific network.
     *
     * @param network The AdNetwork to get metadata for
     * @return AdapterMetadata if available, null otherwise
     */
    fun metadataFor(network: AdNetwork): AdapterMetadata? =
        cachedMetadata.find { it.network == network }

    /**
     * The shared instance is the default for AdapterFactoryResolver, so all resolvers share one
     * metadata cache; a new AdapterMetadataResolver repeats discovery.
     */
    companion object {
        /**
         * Singleton instance for use across the SDK.
         */
        val instance: AdapterMetadataResolver by lazy { AdapterMetadataResolver() }
    }
}

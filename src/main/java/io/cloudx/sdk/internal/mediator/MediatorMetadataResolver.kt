/*
 * Looks up the metadata object that an installed mediator adapter may ship, copies its version
 * fields into a MediatorMetadata, and caches the outcome per mediator name, misses included, so
 * each name is probed at most once per resolver. metadataFor is the single path to a result: both
 * resolve overloads map names through it. Object loading goes through the injected loadObject
 * function, which defaults to MediatorObjectLoader.load and can be replaced in a test.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdMediator
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toConfigRequestString
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves mediation metadata for optional installed mediator adapters.
 */
internal class MediatorMetadataResolver(
    private val loadObject: (String, CloudXLogger) -> Any? = MediatorObjectLoader::load,
) {
    private val logger = CXLogger.forComponent("MediatorMetadataResolver")
    /**
     * Keyed by the exact mediator name; entries are never removed, and a stored Missing stops any
     * further reflection for that name.
     */
    private val cachedMetadata = ConcurrentHashMap<String, CachedMetadata>()
    /**
     * Computed once, on the first call to resolve() with no arguments; later changes to the cache
     * do not alter this list.
     */
    private val installedMetadata: List<MediatorMetadata> by lazy {
        AdMediator.entries.mapNotNull { metadataFor(it.toConfigRequestString()) }
    }

    companion object {
        val instance: MediatorMetadataResolver by lazy { MediatorMetadataResolver() }
    }

    /** Resolves metadata for all installed mediators. */
    fun resolve(): List<MediatorMetadata> = installedMetadata

    /**
     * Names with no provider, or whose provider fails, are dropped, so the result can be shorter
     * than the set.
     */
    fun resolve(mediatorNames: Set<String>): List<MediatorMetadata> =
        mediatorNames.mapNotNull(::metadataFor)

    fun metadataFor(mediatorName: String): MediatorMetadata? {
        // Reads without the lock first; on a miss it checks again inside the lock, so two threads
        // asking for the same name do not both run resolveMetadata.
        val cached = cachedMetadata[mediatorName] ?: run {
            synchronized(cachedMetadata) {
                cachedMetadata[mediatorName] ?: resolveMetadata(mediatorName).also {
                    cachedMetadata[mediatorName] = it
                }
            }
        }

        return when (cached) {
            is CachedMetadata.Found -> cached.metadata
            CachedMetadata.Missing -> null
        }
    }

    private fun resolveMetadata(mediatorName: String): CachedMetadata {
        // The name is used verbatim, so "foo" becomes "io.cloudx.mediator.foo.MetadataProvider"
        // and its case must match the package.
        val className = "io.cloudx.mediator.$mediatorName.MetadataProvider"
        // A missing class, a load failure, or an object that does not implement the provider
        // interface all end as Missing.
        val provider = loadObject(className, logger) as? CloudXMediatorMetadataProvider
            ?: return CachedMetadata.Missing

        val metadata = readMetadata(mediatorName, provider) ?: return CachedMetadata.Missing

        logger.d(
            "Discovered mediator metadata: " +
                "name=${metadata.mediatorName}, " +
                "mediatorVersion=${metadata.mediatorVersion}, " +
                "mediatorSdkVersion=${metadata.mediatorSdkVersion}, " +
                "minimumSdkVersion=${metadata.minimumSdkVersion}, " +
                "minimumSdkVersionCode=${metadata.minimumSdkVersionCode}, " +
                "mediatorApiVersion=${metadata.mediatorApiVersion}",
        )
        return CachedMetadata.Found(metadata)
    }

    /**
     * Reading the properties runs adapter code; LinkageError is an Error rather than an Exception,
     * so it needs its own catch, while other Errors still propagate.
     */
    private fun readMetadata(
        mediatorName: String,
        provider: CloudXMediatorMetadataProvider,
    ): MediatorMetadata? =
        try {
            MediatorMetadata(
                mediatorName = mediatorName,
                mediatorVersion = provider.mediatorVersion,
                mediatorSdkVersion = provider.mediatorSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                mediatorApiVersion = provider.mediatorApiVersion,
                extras = provider.extras,
            )
        } catch (error: LinkageError) {
            logger.e("Failed to read $mediatorName mediator metadata", error)
            null
        } catch (error: Exception) {
            logger.e("Failed to read $mediatorName mediator metadata", error)
            null
        }

}

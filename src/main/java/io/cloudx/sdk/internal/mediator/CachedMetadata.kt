/*
 * Separates a cached absence from having no cache entry at all, so a lookup that found nothing can
 * be remembered.
 */
package io.cloudx.sdk.internal.mediator

/**
 * A [MediatorMetadataResolver] cache entry: the metadata found, or the record that there is none.
 */
internal sealed interface CachedMetadata {
    data class Found(val metadata: MediatorMetadata) : CachedMetadata

    data object Missing : CachedMetadata
}

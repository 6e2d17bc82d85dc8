/*
 * A per-network object that turns one bid's params into a new native adapter.
 */
package io.cloudx.sdk.adapter

/**
 * Builds native adapters. An adapter ships it as the Kotlin object
 * `<adapter package prefix>NativeFactory`.
 */
abstract class CloudXNativeAdAdapterFactory {
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}

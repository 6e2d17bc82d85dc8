/*
 * The SDK creates one ad view adapter per bid through create.
 */
package io.cloudx.sdk.adapter

/**
 * Builds banner and MREC adapters. An adapter ships it as the Kotlin object
 * `<adapter package prefix>AdViewFactory`.
 */
abstract class CloudXAdViewAdapterFactory {
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}

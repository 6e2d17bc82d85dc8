/*
 * A per-network object that turns one bid's params into a new app-open adapter.
 */
package io.cloudx.sdk.adapter

/**
 * Builds app-open adapters. An adapter ships it as the Kotlin object
 * `<adapter package prefix>AppOpenFactory`.
 */
abstract class CloudXAppOpenAdapterFactory {
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}

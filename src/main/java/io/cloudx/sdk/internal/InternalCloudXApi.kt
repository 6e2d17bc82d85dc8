package io.cloudx.sdk.internal

/**
 * Marks API meant for the SDK's own modules (adapters, mediators), not for publishers.
 */
@RequiresOptIn(message = "Internal CloudX API", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class InternalCloudXApi

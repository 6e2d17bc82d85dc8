/*
 * Keeps the fixed version inputs and builds a fresh SDKBlock on each create().
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context

/** Builds the [SDKBlock] for this SDK version, engine plugin version (if any) and app. */
class SDKBlockProvider(
    private val context: Context,
    private val sdkVersion: String,
    private val pluginVersion: String?,
) {
    /**
     * bundle is read from context.packageName on every call.
     */
    fun create(): SDKBlock = SDKBlock(
        sdkVersion = sdkVersion,
        pluginVersion = pluginVersion,
        bundle = context.packageName,
    )
}

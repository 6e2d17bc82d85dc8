/*
 * Extends AdWrapper with fill-transfer properties and rendering hooks, each with a default so
 * implementers override only what they need; currentAdSnapshot has no usable default and throws
 * unless overridden.
 */
package io.cloudx.sdk.internal.ads

import android.content.Context
import io.cloudx.sdk.CloudXAd

internal interface TransferableFillWrapper : AdWrapper {
    val currentAdSnapshot: CloudXAd
        get() = error("currentAdSnapshot is required for fill inventory")

    val bidPayload: String
        get() = ""

    val didFireImpression: Boolean
        get() = false

    val viewContext: Context?
        get() = null

    val isDestroyed: Boolean
        get() = false

    val isTransferable: Boolean
        get() = false

    fun suspendRendering() = Unit

    fun resumeRendering() = Unit

    fun trackDestroyed(reason: String) = Unit
}

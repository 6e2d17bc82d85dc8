/*
 * Models the ways a named renderer component can fail before its creative is shown, and maps each
 * one to a CloudXError whose message starts with that component name.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** Failures of a renderer [component] before its creative could be shown. */
internal sealed class RendererError(val component: String) {

    class DocumentStartScriptUnsupported(component: String) : RendererError(component)

    class LoadCallFailed(component: String, val cause: Throwable) : RendererError(component)

    class UnrecoverableWebViewError(component: String) : RendererError(component)

    /**
     * The when is exhaustive over the sealed subclasses, so a new subclass needs a branch here;
     * only LoadCallFailed passes a cause, e.g. component "web" gives "web: load call failed".
     */
    fun toCloudXError(): CloudXError = when (this) {
        is DocumentStartScriptUnsupported -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
            .toCloudXError("$component: document-start scripts unsupported")
        is LoadCallFailed -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
            .toCloudXError("$component: load call failed", cause)
        is UnrecoverableWebViewError -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
            .toCloudXError("$component: unrecoverable WebView error")
    }
}

/*
 * Prepares the renderer when the CloudX network initializes and reports success at once, without
 * waiting for either task it starts.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch

/**
 * Initializer of the SDK's own renderer (the CloudX network): activates the OM SDK and clears
 * VAST media a previous session left in the cache. It never fails.
 */
internal object CloudXRendererInitializer : CloudXAdapterInitializer() {

    /**
     * A scope owned by this object, so the cache sweep continues after initialize returns.
     */
    private val scope = ThreadUtils.createIOScope("CloudXRendererInitializer")

    override fun initialize(params: CloudXAdapterInitParams) {
        // Only the application context is handed to the long-lived OMID and cache objects.
        val context = params.context.applicationContext
        ThreadUtils.runOnMain { OmidManager.instance(context).activate() }
        scope.launch { VastMediaCache.forContext(context).sweepOrphans() }
        params.listener.onInitialized()
    }
}

/*
 * Creates a new Google waterfall native adapter for each bid, forwarding the bid's context,
 * markup, server extras, listener and logger.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

/** Serves native bids from the prefetched Google native ads. */
internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        GoogleWaterfallNativeAdapter(
            context = params.context,
            adm = params.adm,
            serverExtras = params.serverExtras,
            listener = params.listener,
            logger = params.logger,
        )
}

/*
 * Makes a fresh adapter on every create call, forwarding the bid's markup, server extras, listener
 * and logger. The factory object keeps no state.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/** Serves banner and MREC bids from the prefetched Google ad views. */
internal object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        GoogleWaterfallAdViewAdapter(
            adm = params.adm,
            serverExtras = params.serverExtras,
            listener = params.listener,
            logger = params.logger,
        )
}

/*
 * Singleton factory that builds a BidMachineAdViewAdapter, passing the context, bid payload, size,
 * listener and logger straight through from the CloudX params.
 */
package io.cloudx.adapter.bidmachine

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

object AdViewFactory : CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        BidMachineAdViewAdapter(
            context = params.context,
            adm = params.adm,
            size = params.adViewSize,
            listener = params.listener,
            logger = params.logger
        )
}

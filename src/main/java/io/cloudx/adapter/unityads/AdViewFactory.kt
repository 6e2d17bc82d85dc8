/*
 * Creates a new Unity Ads banner or MREC adapter for each bid. To the bid's parameters it adds the
 * requested view size and the SDK version the Initializer reports.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        UnityAdsAdViewAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = Initializer.sdkVersion,
        )
}

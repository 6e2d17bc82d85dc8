/*
 * Creates a new Moloco native adapter for each bid. The in-ad-view flag is true only when the
 * local extras hold Boolean true under its key, so a missing or non-Boolean value gives false.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    /** The SDK flags a native ad rendered inside a banner or MREC ad view in the local extras. */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        MolocoNativeAdapter(
            serverExtras = params.serverExtras,
            isNativeInAdView = params.localExtras["cloudx_is_native_in_ad_view"] == true,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}

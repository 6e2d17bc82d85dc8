/*
 * Builds native ad adapters from adapter params, passing each adapter the factory's single
 * telemetry instance.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Creates [CloudXRendererNativeAdapter] instances with the given [RendererTelemetry].
 */
class CloudXRendererNativeAdapterFactory(
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry
) : CloudXNativeAdAdapterFactory() {
    /**
     * The adapter parses the ADM in its constructor, so a malformed or asset-free creative throws
     * from create itself rather than from a later load.
     */
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter =
        CloudXRendererNativeAdapter(
            params.context, params.adm, params.listener, params.logger,
            params.serverExtras, params.localExtras, rendererTelemetry
        )
}

package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * Adapter that converts the CloudX native bid ADM into a
 * [CloudXRendererNativeAd] and surfaces it through the
 * [CloudXNativeAdAdapterListener].
 *
 * The ADM is parsed up-front in the constructor (not deferred to [load]);
 * malformed or empty creatives make construction throw.
 *
 * A `true` boolean under `is_native_banner` in [serverExtras] skips the media asset.
 */
class CloudXRendererNativeAdapter(
    private val context: Context,
    adm: String,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val serverExtras: Bundle? = null,
    private val localExtras: Map<String, Any?> = emptyMap(),
    private val rendererTelemetry: RendererTelemetry = NoopRendererTelemetry,
) : CloudXNativeAdAdapter() {

    /**
     * Volatile because load and destroy may run on different threads and each must see the other's
     * writes.
     */
    @Volatile private var listener: CloudXNativeAdAdapterListener? = listener
    @Volatile private var nativeAd: CloudXRendererNativeAd? = null

    /** Parsed and validated ADM assets. */
    private val assets: NativeAdmAssets

    /** True when the server extras mark this placement as a native banner. */
    private val skipMedia: Boolean

    init {
        // ADM missing/malformed — parse once, fail if assets are unusable.
        assets = parseAndValidate(adm)
        // A missing Bundle or absent key yields false, so media is shown by default.
        skipMedia = shouldSkipMedia(serverExtras)
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Nothing to report to once the listener has been cleared.
        val listener = this.listener ?: return
        // A new ad is built on every load from the assets parsed once at construction; the
        // callbacks capture this local listener, so they keep firing after destroy clears the
        // field.
        val ad = CloudXRendererNativeAd(
            context = context,
            assets = assets,
            externalLinkHandler = ExternalLinkHandlerImpl(context),
            onImpression = { listener.onAdImpression() },
            onClicked = { listener.onAdClicked() },
            logger = logger,
            rendererTelemetry = rendererTelemetry,
            skipMedia = skipMedia,
        )
        nativeAd = ad
        listener.onNativeAdLoaded(ad)
    }

    override fun destroy() {
        // Releases the ad before dropping references; after this, load returns early because the
        // listener is null.
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    /** Parses ADM; on failure logs, reports telemetry and rethrows. */
    private fun parseAndValidate(adm: String): NativeAdmAssets {
        try {
            return parseAndValidateAdm(adm)
        } catch (error: IllegalStateException) {
            // ADM parse failure or empty assets.
            logger.e(error.message ?: "CloudX native bid adm validation failed", error)
            // A wrapped parser exception always carries a cause, while the empty-asset check
            // throws without one; that difference picks the telemetry reason.
            val reason = if (error.cause != null) "parse_failure" else "no_renderable_asset"
            rendererTelemetry.track("renderer_native_parse_error", reason)
            throw error
        }
    }

    private fun shouldSkipMedia(serverExtras: Bundle?): Boolean {
        // is_native_banner = true → skip the media asset
        return serverExtras?.getBoolean("is_native_banner", false) == true
    }

    companion object {
        /**
         * Parse [adm] and verify it carries at least one renderable asset.
         * Throws [IllegalStateException] with the parser error if [NativeAdmParser.parse]
         * fails, or if the parsed [NativeAdmAssets] has no title, body, main image,
         * and no CTA.
         */
        fun parseAndValidateAdm(adm: String): NativeAdmAssets {
            // Any parser exception is rewrapped as IllegalStateException with the original as
            // cause, so callers only need to catch that one type.
            val assets = try {
                NativeAdmParser.parse(adm)
            } catch (e: Exception) {
                throw IllegalStateException("CloudX native bid adm is malformed: ${e.message}", e)
            }
            // One non-blank field among title, body, main image URL or CTA is enough; a
            // whitespace-only value counts as missing.
            val hasContent = assets.title.isNullOrBlank().not() ||
                assets.body.isNullOrBlank().not() ||
                assets.mainImageUrl.isNullOrBlank().not() ||
                assets.callToAction.isNullOrBlank().not()
            if (!hasContent) {
                throw IllegalStateException(
                    "CloudX native bid carries no renderable asset " +
                        "(no title, body, main image, or CTA)"
                )
            }
            return assets
        }
    }
}

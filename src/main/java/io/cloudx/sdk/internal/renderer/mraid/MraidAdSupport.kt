/*
 * Holds the steps that the inline and full-screen MRAID renderers share: wiring the command bridge
 * when the WebView supports it, loading ADM together with the advertising id, and opening
 * mraid.open links only right after a user touch. The gesture check runs before URL filtering, and
 * an open that fails still counts as a click.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import androidx.webkit.WebViewFeature
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.isUserGesture
import io.cloudx.sdk.internal.util.CXResult

/**
 * Routes the creative's MRAID commands to [bridge]. Without web message listeners in the
 * installed WebView the creative still renders, but its commands go nowhere.
 */
internal fun MraidWebView.registerBridgeIfSupported(
    bridge: MraidBridge,
    logger: CloudXLogger,
    telemetry: RendererTelemetry,
) {
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        registerBridge(bridge)
    } else {
        logger.w("WebView lacks web message listeners; MRAID commands are not received")
        telemetry.track("renderer_mraid_bridge_unsupported")
    }
}

/** Loads [adm] with the device's advertising id in the MRAID environment. */
internal suspend fun MraidWebView.loadCreative(context: Context, adm: String): CXResult<Unit> {
    val advertisingId = AdvertisingIdProvider.instance(context).load()
    return loadHtml(adm, advertisingId.advertisingId.orEmpty(), advertisingId.isLimitAdTrackingEnabled)
}

/**
 * Opens the creative's `mraid.open` [url] outside the app, if the user just touched the ad.
 * Returns true when it counts as a click.
 */
internal fun MraidWebView.openLink(
    url: String,
    externalLinkHandler: ExternalLinkHandler,
    logger: CloudXLogger,
    telemetry: RendererTelemetry,
): Boolean {
    // millisSinceLastTouch is null before any touch, so an untouched ad never opens links; a touch
    // 6,000 ms ago is rejected and one 4,000 ms ago is accepted.
    if (!isUserGesture(millisSinceLastTouch())) {
        logger.w("Blocked mraid.open without a user gesture: $url")
        telemetry.track("renderer_blocked_auto_redirect")
        return false
    }
    // A blank URL or one with a blocked scheme returns false without logging, so the caller
    // reports no click.
    val clickUrl = RendererClickUrlPolicy.toClickUrl(url) ?: return false
    externalLinkHandler(clickUrl).onFailure {
        logger.e("Failed to open $clickUrl", it)
        telemetry.track("renderer_clickthrough_failed", it.message)
    }
    // Returns true even when opening failed, because the user did click; the failure goes to
    // telemetry on its own.
    return true
}

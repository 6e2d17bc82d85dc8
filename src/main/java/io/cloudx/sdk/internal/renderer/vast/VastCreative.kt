/*
 * Pairs a parsed VAST ad with a lease on its cached video; load builds the pair. load blocks, and
 * the renderers run it on a background thread. It parses the markup, chooses a rendition from the
 * screen size and a bitrate for the connection type, then downloads or reuses it through the media
 * cache. Failures after parsing fire the ad's error pixels and are rethrown. A parse failure is
 * thrown with no pixels, since no ad exists yet.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.connectioninfo.ConnectionInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaDownloader
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaFileSelector
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaLease
import java.io.IOException

/** A parsed VAST ad with its chosen video already in the media cache. */
internal class VastCreative(val ad: VastAd, val media: VastMediaLease) {

    companion object {
        /**
         * Parses [adm], picks the media file for this screen and connection and caches it.
         * Blocking; throws when the ad can't be played (its error pixels are fired first).
         */
        fun load(context: Context, adm: String): VastCreative {
            val ad = VastParser.parse(adm)
            try {
                val metrics = context.resources.displayMetrics
                // Without connection info, a null type goes to the bitrate lookup.
                val connectionType = ConnectionInfoProvider.instance(context).getConnectionInfo()?.connectionType
                val mediaFile = VastMediaFileSelector.select(
                    mediaFiles = ad.mediaFiles,
                    screenWidthPx = metrics.widthPixels,
                    screenHeightPx = metrics.heightPixels,
                    targetBitrateKbps = VastMediaFileSelector.bitrateForConnection(connectionType),
                ) ?: throw IOException("No playable VAST media file")
                val downloader = VastMediaDownloader(
                    VastMediaCache.forContext(context),
                    CloudXHttpClient.rendererInstance(context),
                )
                // The returned creative owns the lease; the renderers release it in destroy.
                return VastCreative(ad, downloader.fetch(mediaFile))
            } catch (e: Exception) {
                VastTracking.fire(context, ad.errorUrls)
                throw e
            }
        }
    }
}

/*
 * Fetches a VastMediaFile into the cache and returns a lease on it. A file already present is only
 * touched. Otherwise the body is streamed to a part file and renamed into place, so a half-written
 * download never sits under the final name. The lease is taken last, once the file exists.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/** Brings a media file into [cache] (a `.part` file renamed when complete) and leases it. */
internal class VastMediaDownloader(
    private val cache: VastMediaCache,
    private val client: OkHttpClient,
) {
    /** Blocking; throws [IOException] when the file can't be fetched or stored. */
    fun fetch(mediaFile: VastMediaFile): VastMediaLease {
        val file = cache.fileFor(mediaFile.url, extensionFor(mediaFile))
        if (file.exists()) {
            cache.touch(file)
        } else {
            val request = Request.Builder().url(mediaFile.url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Media download failed: HTTP ${response.code}")
                val body = response.body ?: throw IOException("Media download returned no body")
                val length = body.contentLength()
                // A length of -1 (unknown) or 0 skips the capacity check, so such a body is
                // written without reserving space.
                if (length > 0 && !cache.ensureCapacity(length)) throw IOException("No cache space for $length bytes")
                val part = cache.partFileFor(file)
                try {
                    part.outputStream().use { body.byteStream().copyTo(it) }
                    if (!part.renameTo(file)) throw IOException("Could not finalize ${file.name}")
                } finally {
                    // After a successful rename the part file is gone and this delete does
                    // nothing; after a failure it removes the partial download.
                    part.delete()
                }
            }
        }
        // Null here means the file went away between being written or touched and being acquired.
        return cache.acquire(file) ?: throw IOException("Media file was evicted")
    }

    /**
     * Any other MIME type, or none, is stored as mp4.
     */
    private fun extensionFor(mediaFile: VastMediaFile): String = when (mediaFile.mimeType) {
        "video/webm" -> "webm"
        "video/3gpp" -> "3gp"
        else -> "mp4"
    }
}

package io.cloudx.sdk.internal.httpclient

import okhttp3.HttpUrl

/**
 * One pinned-IP endpoint: the raw IPv4 [octets], the request [path] and the owning [providerId].
 * A private copy of [octets] is kept so later changes to the caller's array don't leak in.
 */
internal class PinnedEndpoint(octets: ByteArray, val path: String, val providerId: String) {

    /**
     * Stored as a copy so the constructor argument's later mutations can't change the URL.
     */
    private val octets: ByteArray = octets.copyOf()

    /** `https://NN.NN.NN.NN<path>` race origin, assembled from [octets] on demand. */
    fun url(): HttpUrl {
        // Masking with 0xFF turns signed bytes into 0..255, so a byte of -1 prints as 255 instead
        // of -1.
        val host = octets.joinToString(".") { (it.toInt() and 0xFF).toString() }
        return HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .encodedPath(path)
            .build()
    }
}

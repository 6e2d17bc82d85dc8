/*
 * Gzips each request body that has no Content-Encoding yet, and passes bodyless or already encoded
 * requests through unchanged. The whole body is written through a GzipSink into an in-memory
 * Buffer, so the compressed copy is held fully in memory before it is sent.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import okio.GzipSink
import okio.buffer

/**
 * Network interceptor that gzips request bodies and marks them with `Content-Encoding: gzip`.
 * Requests without a body, or whose body already has an encoding, pass unchanged.
 */
internal class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        // The Content-Encoding check means a body that is already encoded, with gzip or anything
        // else, is never wrapped in a second encoding.
        if (body == null || request.header("Content-Encoding") != null) return chain.proceed(request)
        // Compressed up front, so the body keeps a known length. As a network interceptor it runs
        // after the length header was set for the plain body, so that header is replaced too.
        val gzipped = Buffer().also { buffer -> GzipSink(buffer).buffer().use { body.writeTo(it) } }.readByteString()
        return chain.proceed(
            request.newBuilder()
                .header("Content-Encoding", "gzip")
                .header("Content-Length", gzipped.size.toString())
                .method(request.method, gzipped.toRequestBody(body.contentType()))
                .build(),
        )
    }
}

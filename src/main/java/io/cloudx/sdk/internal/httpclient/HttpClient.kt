package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/** Media type of the SDK's JSON request bodies. */
internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

internal fun String.toHttpHostOrNull(): String? = toHttpUrlOrNull()?.host

internal fun createLoggingInterceptor(): HttpLoggingInterceptor =
    HttpLoggingInterceptor { message ->
        CXLogger.d("CloudXHttpClient", message)
    }.apply {
        // Logging is off entirely only at NONE; any other SDK level logs full bodies through
        // CXLogger at debug.
        this.level = if (LogcatHandler.minLevel == CloudXLogLevel.NONE) {
            HttpLoggingInterceptor.Level.NONE
        } else {
            HttpLoggingInterceptor.Level.BODY
        }
        // Keeps the Authorization value out of logs even at BODY level.
        redactHeader("Authorization")
    }

/**
 * Marks the request as the SDK's own: it carries a fresh [CXConnectionState], which
 * [ConnectionStateEventListener] fills in and [ConnectionStateInterceptor] reports.
 */
internal fun Request.Builder.markInternal(): Request.Builder =
    tag(CXConnectionState::class.java, CXConnectionState())

/** Authorizes the request with the app [key] as a bearer token (redacted in the logs). */
internal fun Request.Builder.withBearerAuth(key: String): Request.Builder =
    header("Authorization", "Bearer $key")

/** Tells the server the body is a version 3 payload. */
internal fun Request.Builder.withPayloadVersionV3(): Request.Builder =
    header("X-Payload-Version", "3")

/**
 * Result of an HTTP 204 (no body): to a config request it means the server turned the SDK off
 * (traffic control), to any other request that it has nothing to serve.
 */
internal fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing> = { response, _ ->
    if (response.request.tag(CXRequestType::class.java) == CXRequestType.CONFIG) {
        CloudXErrorCode.SDK_DISABLED.toFailure("HTTP 204: SDK disabled by the server")
    } else {
        CloudXErrorCode.NO_FILL.toFailure("HTTP 204: no content")
    }
}

package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.LogcatHandler
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.logging.HttpLoggingInterceptor

private fun String.toHttpHostOrNull(): String? = toHttpUrlOrNull()?.host

private fun createLoggingInterceptor(): HttpLoggingInterceptor =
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

package io.cloudx.sdk.internal.appinfo

/** The host app's package and version, as its package manager reports them. */
data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val versionCode: String,
)

package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/** Ad-unit badge label (uppercase). */
fun Config.AdUnit.formatLabel(): String = when (this) {
    is Config.AdUnit.AdView.Banner -> "BANNER"
    is Config.AdUnit.AdView.MREC -> "MREC"
    is Config.AdUnit.Interstitial -> "INTERSTITIAL"
    is Config.AdUnit.AppOpen -> "APP OPEN"
    is Config.AdUnit.Rewarded -> "REWARDED"
    is Config.AdUnit.Native -> "NATIVE"
}

/** Human-readable ad type (mixed case). */
fun AdType.label(): String = when (this) {
    AdType.AdView.Banner -> "Banner"
    AdType.AdView.MREC -> "MREC"
    AdType.Interstitial -> "Interstitial"
    AdType.AppOpen -> "App Open"
    AdType.Rewarded -> "Rewarded"
    AdType.Native -> "Native"
}

/**
 * `"1.2.3 (42)"` — or just the version name or build code when only one of them is known.
 * Null when neither is known.
 */
fun AppInfo.versionLabel(): String? {
    // Blank values count as unknown, so an empty version name falls back to the build code alone.
    val version = appVersion.ifBlank { null }
    val build = versionCode.ifBlank { null }
    return when {
        // For example version "1.2.3" and build "42" give "1.2.3 (42)"; both blank gives null.
        version != null && build != null -> "$version ($build)"
        version != null -> version
        else -> build
    }
}

/** Human-readable label for an adapter's init state. */
internal fun AdapterInitStatus.label(): String = when (this) {
    AdapterInitStatus.NotStarted -> "Not started"
    AdapterInitStatus.Initializing -> "Initializing"
    // Ready is shown as "Initialized", not "Ready".
    AdapterInitStatus.Ready -> "Initialized"
    AdapterInitStatus.Failed -> "Failed"
}

/*
 * Models the ad formats and converts each one to the public CloudXAdFormat, to the v2 wire name,
 * and back. Banner and MREC share the AdView branch, which carries each one's fixed view size.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * The kind of ad an ad unit serves.
 */
sealed class AdType(val name: String) {
    /**
     * Grouping Banner and MREC under AdView lets one type check cover both view formats and read
     * their size.
     */
    sealed class AdView(name: String, val size: CloudXAdViewSize) : AdType(name) {
        data object Banner : AdView("Banner", CloudXAdViewSize.standard)
        data object MREC : AdView("MREC", CloudXAdViewSize.MREC)
    }

    data object Interstitial : AdType("Interstitial")
    data object Rewarded : AdType("Rewarded")
    data object AppOpen : AdType("AppOpen")
    data object Native : AdType("Native")
}

/**
 * This when has no else, so adding an AdType subtype fails to compile until it is mapped here and
 * in toV2Format.
 */
fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.AdView.Banner -> CloudXAdFormat.BANNER
    AdType.AdView.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.AppOpen -> CloudXAdFormat.APP_OPEN
    AdType.Native -> CloudXAdFormat.NATIVE
}

/** The format name of the v2 wire protocol. */
fun AdType.toV2Format(): String = when (this) {
    AdType.AdView.Banner -> "banner"
    AdType.AdView.MREC -> "mrec"
    AdType.Interstitial -> "interstitial"
    AdType.Rewarded -> "rewarded"
    AdType.AppOpen -> "app_open"
    AdType.Native -> "native"
}

/**
 * The return type is nullable, yet every shown format maps to a type. With no else branch, a new
 * CloudXAdFormat value must get a branch here before this compiles.
 */
fun toAdTypeOrNull(format: CloudXAdFormat): AdType? = when (format) {
    CloudXAdFormat.BANNER -> AdType.AdView.Banner
    CloudXAdFormat.MREC -> AdType.AdView.MREC
    CloudXAdFormat.INTERSTITIAL -> AdType.Interstitial
    CloudXAdFormat.REWARDED -> AdType.Rewarded
    CloudXAdFormat.APP_OPEN -> AdType.AppOpen
    CloudXAdFormat.NATIVE -> AdType.Native
}

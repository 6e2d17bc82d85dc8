/*
 * Picks a format's default size by enum name: BANNER gives 320x50, MREC gives 300x250, and any
 * other name gives ZERO.
 */
@file:JvmName("CloudXAdSizeKt")

package io.cloudx.sdk

internal fun CloudXAdFormat.defaultAdSize(): CloudXAdSize = when (name) {
    "BANNER" -> CloudXAdSize(320, 50)
    "MREC" -> CloudXAdSize(300, 250)
    else -> CloudXAdSize.ZERO
}

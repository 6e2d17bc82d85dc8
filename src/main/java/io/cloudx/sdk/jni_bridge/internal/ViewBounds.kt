package io.cloudx.sdk.jni_bridge.internal

/** A box in pixels, right and bottom exclusive. */
internal data class ViewBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)

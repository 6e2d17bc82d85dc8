/*
 * Parses the edge with the same normalization as AdViewPosition, so "RIGHT" or " right " also
 * match Right.
 */
package io.cloudx.sdk.jni_bridge

/**
 * The screen edge a vertical (rotated) banner or MREC overlay sits on.
 */
enum class AdViewVerticalPosition {
    Left,
    Right;

    companion object {
        /** "left" or "right", ignoring case; any other name gives [Left]. */
        @JvmStatic
        fun fromString(value: String): AdViewVerticalPosition =
            entries.firstOrNull { it.name.lowercase() == value.normalizedPositionName() } ?: Left
    }
}

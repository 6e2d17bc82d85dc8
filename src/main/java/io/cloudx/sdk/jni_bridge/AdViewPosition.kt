/*
 * Turns engine position names into nine fixed slots; normalizedPositionName is shared with
 * AdViewVerticalPosition, so both parse names the same way.
 */
package io.cloudx.sdk.jni_bridge

/**
 * Where a horizontal banner or MREC overlay sits on the screen.
 */
enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        /**
         * The position a name from the engine stands for, ignoring case, `_`, `-` and spaces
         * ("top_center", "TopCenter"; "center" for [Centered]); any other name gives
         * [BottomCenter].
         */
        @JvmStatic
        fun fromString(value: String): AdViewPosition {
            // For example, "Top-Center" becomes "topcenter" and matches TopCenter. "center"
            // matches no entry, because Centered lowercases to "centered", which is why the check
            // below is needed.
            val name = value.normalizedPositionName()
            return entries.firstOrNull { it.name.lowercase() == name }
                ?: if (name == "center") Centered else BottomCenter
        }
    }
}

internal fun String.normalizedPositionName(): String =
    lowercase().filterNot { it == '_' || it == '-' || it == ' ' }

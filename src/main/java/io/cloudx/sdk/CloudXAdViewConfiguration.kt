package io.cloudx.sdk

import io.cloudx.sdk.internal.CXLogger

/**
 * Configuration for a [CloudXAdView], e.g. how the banner adapts its size.
 *
 * Build via the nested [Builder]:
 * ```
 * val config = CloudXAdViewConfiguration.builder()
 *     .setAdaptiveType(CloudXAdViewConfiguration.AdaptiveType.INLINE)
 *     .build()
 * ```
 */
class CloudXAdViewConfiguration private constructor(
    val adaptiveType: AdaptiveType,
    /** Ad width in dp. When null, the full window width is used. */
    val adaptiveWidth: Int?,
    /** Inline maximum height in dp. When null, the network default is used. */
    val inlineMaximumHeight: Int?,
) {
    /** Banner adaptive sizing mode. */
    enum class AdaptiveType {
        NONE,
        INLINE,
    }

    class Builder {
        private var type: AdaptiveType = AdaptiveType.NONE
        private var width: Int? = null
        private var maximumHeight: Int? = null

        /** Sets how the banner adapts its size. Defaults to [AdaptiveType.NONE]. */
        fun setAdaptiveType(type: AdaptiveType): Builder = apply { this.type = type }

        /**
         * Sets the width (dp) the banner adapts to. Non-positive values are
         * ignored and the window width is used.
         */
        fun setAdaptiveWidth(widthDp: Int): Builder = apply {
            // The warning only logs; the stored value below is still cleared to null, so a later
            // bad call also undoes an earlier valid width.
            if (widthDp <= 0) {
                CXLogger.w("CloudXAdViewConfiguration", "Adaptive width must be positive; ignoring $widthDp and using the window width")
            }
            // Zero or negative becomes null, e.g. -5 and 0 both mean "use the window width".
            this.width = widthDp.takeIf { it > 0 }
        }

        /** Sets the inline maximum height (dp). Non-positive values are ignored. */
        fun setInlineMaximumHeight(heightDp: Int): Builder = apply {
            // As with width, a non-positive value resets any earlier valid height to null rather
            // than keeping it.
            if (heightDp <= 0) {
                CXLogger.w("CloudXAdViewConfiguration", "Inline maximum height must be positive; ignoring $heightDp and using the network default")
            }
            this.maximumHeight = heightDp.takeIf { it > 0 }
        }

        /**
         * Values are captured at build time; later builder changes do not affect an already built
         * configuration.
         */
        fun build(): CloudXAdViewConfiguration = CloudXAdViewConfiguration(type, width, maximumHeight)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

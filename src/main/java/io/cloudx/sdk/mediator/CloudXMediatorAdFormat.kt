package io.cloudx.sdk.mediator

import androidx.annotation.Keep
import kotlin.jvm.JvmStatic

/**
 * Defines the ad formats used for third-party ad mediation within the Cloudx SDK.
 *
 * These formats are passed to mediation adapters and available via [CloudXMediationAdapter.adFormats]
 * to indicate which ad formats the adapter can handle.
 *
 * @property name The unique identifier for the ad format.
 *
 */
@Keep
interface CloudXMediatorAdFormat {
    val name: String

    /**
     * The constants are created once with the companion, so repeated reads of one constant return
     * the same instance.
     */
    companion object {
        /**
         * Standard banner ad format.
         */
        @JvmStatic
        val BANNER: CloudXMediatorAdFormat = of("banner")

        /**
         * Medium Rectangle (MREC) ad format.
         */
        @JvmStatic
        val MREC: CloudXMediatorAdFormat = of("mrec")

        /**
         * Native ad format.
         */
        @JvmStatic
        val NATIVE: CloudXMediatorAdFormat = of("native")

        /**
         * App Open ad format.
         */
        @JvmStatic
        val APP_OPEN: CloudXMediatorAdFormat = of("app_open")

        /**
         * Interstitial ad format.
         */
        @JvmStatic
        val INTERSTITIAL: CloudXMediatorAdFormat = of("interstitial")

        /**
         * Rewarded ad format.
         */
        @JvmStatic
        val REWARDED: CloudXMediatorAdFormat = of("rewarded")

        /**
         * Each call builds a new anonymous object with no equals override, so formats compare by
         * identity; two separately built formats with the same name are not equal. Compare by name
         * where identity cannot be relied on.
         */
        private fun of(name: String) = object : CloudXMediatorAdFormat {
            override val name: String = name
        }

        /**
         * Converts the given [CloudXMediatorAdFormat] instances to an [ArrayList] of their names.
         *
         * @param formats The [CloudXMediatorAdFormat] instances to convert.
         * @return An [ArrayList] containing the string names of the provided formats.
         */
        @JvmStatic
        fun names(vararg formats: CloudXMediatorAdFormat) =
            ArrayList(formats.map { it.name })
    }
}

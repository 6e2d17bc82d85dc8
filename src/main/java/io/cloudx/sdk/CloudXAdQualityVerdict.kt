/*
 * An ad-quality outcome is either the single Allowed object or Blocked with an optional reason.
 */
package io.cloudx.sdk

sealed class CloudXAdQualityVerdict {
    object Allowed : CloudXAdQualityVerdict() {
        override fun toString(): String = "Allowed"
    }

    data class Blocked(val reason: String?) : CloudXAdQualityVerdict()
}

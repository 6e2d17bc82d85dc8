/*
 * Lets callers ask one question of any decoded section, whatever its kind.
 */
package io.cloudx.sdk.internal.privacy

/**
 * A decoded privacy section, reduced to what the SDK acts on: whether personal data must be
 * left out of requests.
 */
internal sealed interface GppConsent {
    fun requiresPiiRemoval(): Boolean

    /**
     * EU TCF v2: the vendor's consent and the consent to the purposes the SDK needs.
     */
    data class EuTcf(
        val vendorConsent: Boolean,
        val purposesConsent: Boolean,
    ) : GppConsent {
        /**
         * Removal is needed unless both the vendor and the purposes have consent: EuTcf(true,
         * false) gives true.
         */
        override fun requiresPiiRemoval(): Boolean = !vendorConsent || !purposesConsent
    }

    /**
     * US state or national section: true when the user opted out of the sale or the sharing of
     * personal data.
     */
    data class UsPrivacy(
        val saleOptOut: Boolean,
        val sharingOptOut: Boolean,
    ) : GppConsent {
        /**
         * Either opt-out alone is enough: UsPrivacy(false, true) gives true.
         */
        override fun requiresPiiRemoval(): Boolean = saleOptOut || sharingOptOut
    }
}

/*
 * Checks the version field, then reduces the segment to GppConsent.EuTcf from the purpose consent
 * bits and the configured vendor's consent. A malformed or too short payload makes decode return
 * null, not throw.
 */
package io.cloudx.sdk.internal.privacy

/**
 * Decodes the core segment of an IAB TCF v2 string (the GPP EU TCF section carries the same
 * string): the consent to [REQUIRED_PURPOSES] and the consent of vendor [vendorId].
 */
internal class EuTcfDecoder(private val vendorId: Int) {

    /**
     * Null when [payload] is not a TCF v2 core segment.
     */
    fun decode(payload: String): GppConsent? = try {
        val bits = Base64UrlBits(payload)
        // The first six bits hold the version; any value but 2 is rejected.
        if (bits.int(0, 6) != 2) {
            null
        } else {
            GppConsent.EuTcf(
                vendorConsent = vendorConsent(bits),
                purposesConsent = REQUIRED_PURPOSES.all { bits.bool(PURPOSES_CONSENT + it - 1) },
            )
        }
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Vendor consents are a bit field up to MaxVendorId, or a list of single ids and id ranges.
     */
    private fun vendorConsent(bits: Base64UrlBits): Boolean {
        val maxVendorId = bits.int(VENDOR_SECTION, 16)
        if (!bits.bool(VENDOR_SECTION + 16)) {
            // In a bit field, vendor v's bit sits at VENDOR_SECTION + 17 + v - 1, so vendor 3 is
            // at bit 232. An id above MaxVendorId has no bit and counts as no consent.
            return vendorId <= maxVendorId && bits.bool(VENDOR_SECTION + 17 + vendorId - 1)
        }
        val entries = bits.int(VENDOR_SECTION + 17, 12)
        var offset = VENDOR_SECTION + 29
        var consent = false
        // Entries start at bit 242. Each entry is an IsRange bit and a 16-bit start, plus a 16-bit
        // end for a range, so it spans 17 or 33 bits.
        repeat(entries) {
            val isRange = bits.bool(offset)
            val start = bits.int(offset + 1, 16)
            val end = if (isRange) bits.int(offset + 17, 16) else start
            offset += if (isRange) 33 else 17
            if (vendorId in start..end) consent = true
        }
        return consent
    }

    private companion object {
        /** Bit offsets of PurposesConsent and of the vendor consent section (MaxVendorId). */
        const val PURPOSES_CONSENT = 152
        const val VENDOR_SECTION = 213

        /** Store/access information on a device, create and use a personalised ads profile. */
        val REQUIRED_PURPOSES = listOf(1, 3, 4)
    }
}

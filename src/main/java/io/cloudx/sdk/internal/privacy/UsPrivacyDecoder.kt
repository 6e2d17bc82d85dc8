/*
 * Reads the version and the two 2-bit opt-out fields of a usca or usnat core segment and maps them
 * to GppConsent.UsPrivacy. The two sections differ only in their allowed versions and sale offset;
 * a short or non-base64url payload yields null.
 */
package io.cloudx.sdk.internal.privacy

/**
 * Decodes the core segment of the GPP US sections: the SaleOptOut and SharingOptOut fields.
 */
internal class UsPrivacyDecoder {

    /** US California section (usca v1). */
    fun decodeUsCa(payload: String): GppConsent? = decode(payload, setOf(1), US_CA_SALE_OPT_OUT)

    /** US national section (usnat v1 and v2 share the leading fields). */
    fun decodeUsNational(payload: String): GppConsent? =
        decode(payload, setOf(1, 2), US_NATIONAL_SALE_OPT_OUT)

    /**
     * Each opt-out is 2 bits: 0 not applicable, 1 opted out, 2 did not opt out. Null when the
     * payload is unparseable, of an unknown version, or both opt-outs are not applicable.
     */
    private fun decode(payload: String, versions: Set<Int>, saleOffset: Int): GppConsent? = try {
        val bits = Base64UrlBits(payload)
        val sale = bits.int(saleOffset, 2)
        val sharing = bits.int(saleOffset + 2, 2)
        when {
            bits.int(0, 6) !in versions -> null
            // 3 is not a defined value, so the whole section is treated as unreadable.
            sale == 3 || sharing == 3 -> null
            // Apart from the case where both fields are 0, only the value 1 counts as opted out.
            // For example, sale 1 and sharing 2 give saleOptOut true and sharingOptOut false.
            sale == 0 && sharing == 0 -> null
            else -> GppConsent.UsPrivacy(saleOptOut = sale == 1, sharingOptOut = sharing == 1)
        }
    } catch (_: IllegalArgumentException) {
        null
    }

    private companion object {
        /** SaleOptOut follows the version (6 bits) and three notices in usca, six in usnat. */
        const val US_CA_SALE_OPT_OUT = 12
        const val US_NATIONAL_SALE_OPT_OUT = 18
    }
}

/*
 * Tests EuTcfDecoder, which is built with one vendor id, against TCF strings whose contents the
 * comments state. Vendor consent is expected only when that vendor is consented, purposes consent
 * does not depend on the vendor, and any string the decoder cannot read gives null rather than an
 * exception.
 */
package io.cloudx.sdk.internal.privacy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EuTcfDecoderTest {

    @Test
    fun bitFieldVendorConsentsAreReadAndMalformedStringsGiveNull() {
        // Purposes 1, 3 and 4; vendors 3 and 10 as a bit field up to MaxVendorId 10.
        val bitField = "CAAAAABAAAAABEsABBAABkEgALAAAAAAAAAAAFCB"

        assertEquals(GppConsent.EuTcf(vendorConsent = true, purposesConsent = true), EuTcfDecoder(10).decode(bitField))
        // Vendor 4 is not consented, but the purposes still are.
        assertEquals(GppConsent.EuTcf(vendorConsent = false, purposesConsent = true), EuTcfDecoder(4).decode(bitField))
        // Vendor 11 is past MaxVendorId and reads as no consent, not as an error.
        assertEquals(GppConsent.EuTcf(vendorConsent = false, purposesConsent = true), EuTcfDecoder(11).decode(bitField))

        // Version 1, an invalid character, and a range list cut short.
        assertNull(EuTcfDecoder(10).decode("B" + bitField.drop(1)))
        assertNull(EuTcfDecoder(10).decode("$bitField+"))
        assertNull(EuTcfDecoder(1510).decode("CAAAAABAAAAABEsABBAABkEgALAAAAAAAAAAL4QAgADwXc"))
    }
}

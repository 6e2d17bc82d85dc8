/*
 * Builds a PrivacyBlock with several null signals and checks that toJson writes only the non-null
 * ones, with gppSid written as a JSON array.
 */
package io.cloudx.sdk.internal.wire.v2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyBlockTest {

    @Test
    fun signalsTheDeviceOrConsentPlatformDidNotGiveAreLeftOut() {
        val json = PrivacyBlock(
            adId = null, appSetId = null, androidId = "a1", cloudXInstallId = "i1",
            isLimitedTrackingDevice = true, lmt = true, privacyApplies = null,
            privacyConsentString = null, privacyCcpa = "1YNN", gppString = null, gppSid = listOf(2, 7),
        ).toJson()

        // Only nulls are dropped: adId, appSetId, privacyApplies, privacyConsentString and
        // gppString are missing, while the true flags lmt and isLimitedTrackingDevice stay.
        assertEquals(
            setOf("androidId", "cloudXInstallId", "isLimitedTrackingDevice", "lmt", "privacyCcpa", "gppSid"),
            json.keys().asSequence().toSet(),
        )
        // The list keeps its order, 2 then 7.
        assertEquals("[2,7]", json.getJSONArray("gppSid").toString())
        assertFalse(json.has("adId"))
    }
}

/*
 * Checks that privacy signals reach both the config request and the adapters. The test writes IAB
 * consent keys into the IAB shared preferences, starts a StandInSdk and reads the privacy object
 * of the config POST to /init. It then checks the consent and opt-out values last passed to
 * UnityAds. tearDown clears the manual privacy state and the IAB preferences so no test leaks
 * consent into another.
 */
package io.cloudx.sdk

import com.unity3d.ads.UnityAds
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudXPrivacyTest {

    /**
     * The preferences file the SDK reads IAB keys from, obtained through the SDK's own helper.
     */
    private val iabPrefs = RuntimeEnvironment.getApplication().createIabSharedPreferences()

    @After
    fun tearDown() {
        ManualPrivacyState.clear()
        iabPrefs.edit().clear().commit()
    }

    @Test
    fun consentSignalsReachTheConfigRequestAndTheAdaptersPrivacyHandlers() {
        // What a CMP stores: GDPR applies, a TC string with consent, a US privacy sale opt-out.
        iabPrefs.edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", TC_STRING)
            .putString("IABUSPrivacy_String", "1YYN")
            .putString("IABGPP_HDR_GppString", "DBABM~$TC_STRING")
            .putString("IABGPP_GppSID", "2")
            .commit()

        StandInSdk().use { sdk ->
            val configRequest = sdk.server.requestsTo("/init").first { it.body.isNotEmpty() }
            val privacy = JSONObject(configRequest.body).getJSONObject("privacy")
            assertTrue(privacy.getBoolean("privacyApplies"))
            assertEquals(TC_STRING, privacy.getString("privacyConsentString"))
            assertEquals("1YYN", privacy.getString("privacyCcpa"))
            assertEquals("DBABM~$TC_STRING", privacy.getString("gppString"))
            // The GPP section ID string 2 becomes a JSON array holding the number 2.
            assertEquals("[2]", privacy.getJSONArray("gppSid").toString())
            // Pushed to the adapters at init.
            assertEquals(true, UnityAds.lastUserConsent)
            // The US privacy string set above reaches the adapter as an opt-out of true.
            assertEquals(true, UnityAds.lastUserOptOut)

            // Without the CMP's values the app's own choices decide, and each change is pushed.
            iabPrefs.edit().clear().commit()
            CloudX.setHasUserConsent(false)
            CloudX.setIsDoNotSell(false)
            // Both setters push their changes asynchronously, so the adapter's last values are
            // polled.
            assertTrue(StandInSdk.runUntil { UnityAds.lastUserConsent == false && UnityAds.lastUserOptOut == false })
        }
    }

    private companion object {
        /** TCF v2 core string: purposes 1, 3 and 4, vendors 7 and 1500-1520 consented. */
        const val TC_STRING = "CAAAAABAAAAABEsABBAABkEgALAAAAAAAAAAL4QAgADwXcBfA"
    }
}

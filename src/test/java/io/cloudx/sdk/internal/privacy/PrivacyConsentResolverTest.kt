/*
 * Tests resolveGdprConsent and resolveDoNotSell from the stored IAB values to the final flag.
 * store() writes the keys a CMP would write into the preferences the providers read, and each
 * resolve call creates new providers so they see the latest values. A ResolvedPrivacyFlag holds
 * the resolved value, its Source and the manual value. When no consent framework value is usable,
 * the manual override decides. ManualPrivacyState is global, so tearDown clears it along with the
 * preferences.
 */
package io.cloudx.sdk.internal.privacy

import android.content.SharedPreferences
import io.cloudx.sdk.internal.privacy.ResolvedPrivacyFlag.Source
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The IAB values a CMP stores, read by the providers, decoded and resolved against the manual
 * overrides.
 */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentResolverTest {

    private val context = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = context.createIabSharedPreferences()

    @After
    fun tearDown() {
        ManualPrivacyState.clear()
        prefs.edit().clear().commit()
    }

    /**
     * Clears first, so each call fully replaces the stored set. Int values go through putInt, and
     * anything else must be a String or the cast throws. commit writes synchronously before the
     * providers read.
     */
    private fun store(vararg values: Pair<String, Any>) {
        prefs.edit().clear().apply {
            values.forEach { (key, value) ->
                if (value is Int) putInt(key, value) else putString(key, value as String)
            }
        }.commit()
    }

    /**
     * Creates new providers on every call, so no earlier reading carries over between store()
     * calls.
     */
    private fun gdprConsent() = resolveGdprConsent(
        TCFProviderImpl.create(context),
        GPPProviderImpl.create(context),
    )

    private fun doNotSell() = resolveDoNotSell(
        GPPProviderImpl.create(context),
        USPrivacyProviderImpl.create(context),
    )

    @Test
    fun gdprConsentComesFromTheTcStringWhenGdprApplies() {
        // Manual consent is false, so the first case resolving to true shows that the TC string
        // wins.
        ManualPrivacyState.hasUserConsent = false

        store("IABTCF_gdprApplies" to 1, "IABTCF_TCString" to CONSENT)
        assertEquals(ResolvedPrivacyFlag(true, Source.ConsentFramework, false), gdprConsent())

        store("IABTCF_gdprApplies" to 1, "IABTCF_TCString" to NO_VENDOR_CONSENT)
        assertEquals(ResolvedPrivacyFlag(false, Source.ConsentFramework, false), gdprConsent())

        store("IABTCF_gdprApplies" to 1, "IABTCF_TCString" to NO_PURPOSE_CONSENT)
        // Missing purpose consent also gives false.
        assertEquals(false, gdprConsent().value)
    }

    @Test
    fun gdprConsentFallsBackToManualWhenGdprDoesNotApplyOrTheStringIsUnusable() {
        store("IABTCF_gdprApplies" to 0, "IABTCF_TCString" to NO_VENDOR_CONSENT)
        // gdprApplies 0 makes the string ignored, and with no manual value the flag stays unset.
        assertEquals(ResolvedPrivacyFlag(null, Source.Unset, null), gdprConsent())

        ManualPrivacyState.hasUserConsent = true
        // The manual value now fills in, marked ManualSetter.
        assertEquals(ResolvedPrivacyFlag(true, Source.ManualSetter, true), gdprConsent())

        store("IABTCF_gdprApplies" to 1, "IABTCF_TCString" to "not a TC string")
        // An unreadable string falls back to manual, just as when GDPR does not apply.
        assertEquals(ResolvedPrivacyFlag(true, Source.ManualSetter, true), gdprConsent())
    }

    @Test
    fun gppEuTcfSectionWinsOverTheTcString() {
        // The TC string alone would give false, and the GPP string's section built from CONSENT
        // must win for the value to be true.
        store(
            "IABTCF_gdprApplies" to 1,
            "IABTCF_TCString" to NO_VENDOR_CONSENT,
            "IABGPP_HDR_GppString" to "DBABM~$CONSENT",
            "IABGPP_GppSID" to "2",
        )
        assertEquals(true, gdprConsent().value)
    }

    @Test
    fun doNotSellFollowsGppUsSectionsThenUsPrivacyStringThenManual() {
        // Manual do-not-sell is true, so any false result below must come from a consent
        // framework.
        ManualPrivacyState.isDoNotSell = true

        // A California sale opt-out wins over a US Privacy string without one.
        store("IABGPP_HDR_GppString" to "DBABBg~$USCA_SALE_OPT_OUT", "IABGPP_GppSID" to "8", "IABUSPrivacy_String" to "1YNN")
        assertEquals(ResolvedPrivacyFlag(true, Source.ConsentFramework, true), doNotSell())

        // California decides when present, even without an opt-out; the national sharing opt-out is not read.
        store("IABGPP_HDR_GppString" to "DBACLY~$USNAT_SHARING_OPT_OUT~$USCA_NO_OPT_OUT", "IABGPP_GppSID" to "7_8")
        assertEquals(false, doNotSell().value)

        // A California section with both opt-outs not applicable falls through to the national one.
        store("IABGPP_HDR_GppString" to "DBACLY~$USNAT_SHARING_OPT_OUT~$USCA_NOT_APPLICABLE", "IABGPP_GppSID" to "7_8")
        assertEquals(true, doNotSell().value)

        // With no GPP data, the US Privacy string decides, and here it resolves to false.
        store("IABUSPrivacy_String" to "1YNN")
        assertEquals(ResolvedPrivacyFlag(false, Source.ConsentFramework, true), doNotSell())

        // This string yields no value, so the manual true decides.
        store("IABUSPrivacy_String" to "1---")
        assertEquals(ResolvedPrivacyFlag(true, Source.ManualSetter, true), doNotSell())
    }

    /**
     * The encoded fixtures are opaque; the comment above each one states its contents.
     */
    private companion object {
        // TCF v2 core strings, purposes 1, 3 and 4 consented unless said otherwise, vendor
        // consents range-encoded.
        /** Vendors 7 and 1500-1520. */
        const val CONSENT = "CAAAAABAAAAABEsABBAABkEgALAAAAAAAAAAL4QAgADwXcBfA"
        /** Vendors 7 and 1511-1520, purposes 1-10. */
        const val NO_VENDOR_CONSENT = "CAAAAABAAAAABEsABBAABkEgAP_AAAAAAAAAL4QAgADwXnBfA"
        /** Vendor 1510, purposes 1 and 2 only. */
        const val NO_PURPOSE_CONSENT = "CAAAAABAAAAABEsABBAABkEgAMAAAAAAAAAALzQAQLzA"

        // GPP US core segments (version 1).
        const val USCA_SALE_OPT_OUT = "BVYAAAAA"
        const val USCA_NO_OPT_OUT = "BVoAAAAA"
        const val USCA_NOT_APPLICABLE = "BVAAAAAA"
        const val USNAT_SHARING_OPT_OUT = "BVVkAAAAAAA"
    }
}

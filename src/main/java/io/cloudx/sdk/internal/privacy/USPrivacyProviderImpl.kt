/*
 * Reads the US Privacy string from the preferences made by createIabSharedPreferences; a missing
 * key also gives null.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB US Privacy (CCPA) string a CMP stores in SharedPreferences; a preferences failure
 * reads as null.
 */
internal class USPrivacyProviderImpl(private val sharedPrefs: SharedPreferences) : USPrivacyProvider {

    private val logger = CXLogger.forComponent("USPrivacyProvider")

    override fun usPrivacyString(): String? = try {
        // A value stored as another type makes getString throw, and the catch turns that into a
        // logged null.
        sharedPrefs.getString("IABUSPrivacy_String", null)
    } catch (e: Exception) {
        logger.e("Failed to read US privacy string", e)
        null
    }

    companion object {
        fun create(context: Context): USPrivacyProviderImpl =
            USPrivacyProviderImpl(context.createIabSharedPreferences())
    }
}

/*
 * Reads the CMP's TCF keys through one helper that checks first that the key exists, so a missing
 * key gives null rather than a default. Any exception from the preferences becomes a logged null.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Reads the IAB TCF v2 values a CMP stores in SharedPreferences. A missing key, a value of another
 * type or a preferences failure reads as null.
 */
internal class TCFProviderImpl(private val sharedPrefs: SharedPreferences) : TCFProvider {

    private val logger = CXLogger.forComponent("TCFProvider")

    override fun tcString(): String? = read("IABTCF_TCString") { getString(it, null) }

    /**
     * The defaults passed to getInt here and below are never returned, because read calls the
     * getter only when the key exists.
     */
    override fun cmpSdkId(): Int? = read("IABTCF_CmpSdkID") { getInt(it, 0) }

    /**
     * The CMP stores 1 when GDPR applies and 0 when it does not; any other value is unknown.
     */
    override fun gdprApplies(): Boolean? = read("IABTCF_gdprApplies") {
        when (getInt(it, -1)) {
            1 -> true
            0 -> false
            else -> null
        }
    }

    /**
     * A key stored with another type makes the typed getter throw ClassCastException, which is
     * caught here.
     */
    private fun <T> read(key: String, get: SharedPreferences.(String) -> T?): T? = try {
        if (sharedPrefs.contains(key)) sharedPrefs.get(key) else null
    } catch (e: Exception) {
        logger.e("Failed to read $key", e)
        null
    }

    companion object {
        fun create(context: Context): TCFProviderImpl =
            TCFProviderImpl(context.createIabSharedPreferences())
    }
}

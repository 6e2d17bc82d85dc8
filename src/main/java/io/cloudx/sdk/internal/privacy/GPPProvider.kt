/*
 * Exposes the stored GPP string and section ids, and decodes chosen sections into GppConsent for
 * the decision on removing personal data. instance hands out the provider that a ContextSingleton
 * keeps, created through GPPProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * IAB Global Privacy Platform values stored by the CMP, raw and decoded.
 */
internal interface GPPProvider {
    fun gppString(): String?
    fun gppSid(): List<Int>?

    /**
     * Decodes the section of [target]; a null target picks the most restrictive US section.
     */
    fun decodeGpp(target: GppTarget?): GppConsent?

    /**
     * Decodes a bare IAB TCF v2 string the same way as the EU TCF section.
     */
    fun decodeTcString(tcString: String): GppConsent?

    /**
     * The raw EU TCF section payload, when the GPP string declares one.
     */
    fun extractTcStringFromGpp(): String?

    companion object {
        // Shared lazily created provider, like the TCF and US privacy providers.
        private val singleton = ContextSingleton { GPPProviderImpl.create(it) }
        fun instance(context: Context): GPPProvider = singleton.get(context)
    }
}

/*
 * Exposes a possibly null US privacy string through an instance that instance() gets from a
 * ContextSingleton built on USPrivacyProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal interface USPrivacyProvider {
    fun usPrivacyString(): String?

    companion object {
        private val singleton = ContextSingleton { USPrivacyProviderImpl.create(it) }
        fun instance(context: Context): USPrivacyProvider = singleton.get(context)
    }
}

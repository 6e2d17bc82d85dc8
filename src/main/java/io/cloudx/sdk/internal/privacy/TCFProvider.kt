/*
 * Exposes TCF consent values, each possibly null, through an instance that instance() gets from a
 * ContextSingleton built on TCFProviderImpl.create.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal interface TCFProvider {
    fun tcString(): String?
    fun cmpSdkId(): Int?
    fun gdprApplies(): Boolean?

    companion object {
        private val singleton = ContextSingleton { TCFProviderImpl.create(it) }
        fun instance(context: Context): TCFProvider = singleton.get(context)
    }
}

/*
 * Presents the TCF, US-privacy and GPP providers as one object through delegation, adding
 * fallbacks that build GPP values from the TCF string when no GPP data is stored.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

internal class PrivacyService(
    context: Context,
    tcfProvider: TCFProvider = TCFProvider.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    val gppProvider: GPPProvider = GPPProvider.instance(context),
) : TCFProvider by tcfProvider,
    USPrivacyProvider by usPrivacyProvider,
    GPPProvider by gppProvider {

    fun resolveGppString(): String? {
        // A stored GPP string wins; otherwise a non-blank TC string is returned behind a fixed
        // prefix, else null.
        return gppString() ?: tcString()?.takeIf { it.isNotBlank() }?.let { "DBABMA~$it" }
    }

    fun resolveGppSid(): List<Int>? {
        return gppSid() ?: tcString()?.takeIf { it.isNotBlank() }?.let { listOf(2) }
    }

    fun resolveUsPrivacyString(): String? {
        return usPrivacyString()
    }
}

package io.cloudx.sdk.internal.privacy

internal fun resolveIabGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): Boolean? {
    // Priority 1: IAB GPP EU TCF section.
    // target.requiresPiiRemoval()=true → hasConsent=false.
    if (2 in gppProvider.gppSid().orEmpty()) {
        val gppConsent = gppProvider.decodeGpp(GppTarget.EU_TCF)
        if (gppConsent != null) return !gppConsent.requiresPiiRemoval()
    }

    // Priority 2: TCF string, decoded via decodeTcString.
    if (tcfProvider.gdprApplies() == true) {
        tcfProvider.tcString()?.takeIf { it.isNotBlank() }?.let { tcString ->
            gppProvider.decodeTcString(tcString)?.let { return !it.requiresPiiRemoval() }
        }
    }

    return null
}

internal fun resolveIabUsPrivacyDoNotSell(usPrivacyProvider: USPrivacyProvider): Boolean? {
    val usPrivacyString = usPrivacyProvider.usPrivacyString() ?: return null
    // The third character carries the opt-out flag, so shorter strings are unusable; for "1YYN"
    // index 2 is 'Y', giving true.
    if (usPrivacyString.length < 3) return null

    // Any character other than Y/N, such as '-', means not applicable and yields null.
    return when (usPrivacyString[2]) {
        'Y', 'y' -> true
        'N', 'n' -> false
        else -> null
    }
}

/**
 * Resolves the effective GDPR consent flag from the IAB signals (GPP EU TCF section,
 * then the TCF string) combined with the manual override.
 */
internal fun resolveGdprConsent(
    tcfProvider: TCFProvider,
    gppProvider: GPPProvider,
): ResolvedPrivacyFlag = ResolvedPrivacyFlag.of(
    fromConsentFramework = resolveIabGdprConsent(tcfProvider, gppProvider),
    manual = ManualPrivacyState.hasUserConsent,
)

/**
 * Resolves the effective CCPA "Do Not Sell" flag. All CCPA inputs are PII-removal intents;
 * `true` = removal on, `false` = removal off.
 */
internal fun resolveDoNotSell(
    gppProvider: GPPProvider,
    usPrivacyProvider: USPrivacyProvider,
): ResolvedPrivacyFlag {
    // Presence wins, absence/unparseable falls through. Preference order: US_CA > US_NATIONAL,
    // then the US Privacy string.
    val us = gppProvider.decodeGpp(GppTarget.US_CA)
        ?: gppProvider.decodeGpp(GppTarget.US_NATIONAL)
    // A decoded US GPP section decides even when it says false; the US Privacy string is only used
    // when neither section decodes.
    return ResolvedPrivacyFlag.of(
        fromConsentFramework = us?.requiresPiiRemoval() ?: resolveIabUsPrivacyDoNotSell(usPrivacyProvider),
        manual = ManualPrivacyState.isDoNotSell,
    )
}

package io.cloudx.sdk.internal.privacy

/**
 * One snapshot of the privacy values pushed to adapters and mediators: the resolved flags and
 * the manual overrides as set by the publisher.
 */
internal data class CXPrivacySettings(
    val hasUserConsent: Boolean?,
    val isDoNotSell: Boolean?,
    val hasUserConsentManual: Boolean?,
    val isDoNotSellManual: Boolean?,
)

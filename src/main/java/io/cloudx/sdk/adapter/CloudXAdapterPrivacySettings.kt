package io.cloudx.sdk.adapter

/**
 * Privacy values for an adapter; null means unknown. [hasUserConsent] and [isDoNotSell] are
 * resolved from the IAB signals, falling back to the manual values; the manual values are those
 * the publisher set.
 */
data class CloudXAdapterPrivacySettings(
    val hasUserConsent: Boolean?,
    val isDoNotSell: Boolean?,
    val manualHasUserConsent: Boolean?,
    val manualIsDoNotSell: Boolean?,
)

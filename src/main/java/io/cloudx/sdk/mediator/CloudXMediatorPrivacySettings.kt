package io.cloudx.sdk.mediator

import androidx.annotation.Keep

/**
 * Privacy values for a mediator; null means unknown. [hasUserConsent] and [isDoNotSell] are
 * resolved from the IAB signals, falling back to the manual values; the manual values are those
 * the publisher set.
 */
@Keep
data class CloudXMediatorPrivacySettings(
    val hasUserConsent: Boolean?,
    val isDoNotSell: Boolean?,
    val manualHasUserConsent: Boolean?,
    val manualIsDoNotSell: Boolean?,
)

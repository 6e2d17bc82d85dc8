/*
 * Forwards the manual consent and do-not-sell flags from CloudX to BidMachine. A null setting is
 * skipped, so only values that were set explicitly reach the SDK. Each SDK call has its own try
 * block, so a failure in the consent update still lets the US privacy string be set.
 */
package io.cloudx.adapter.bidmachine

import io.bidmachine.BidMachine
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings

internal object PrivacyHandler : CloudXAdapterPrivacyHandler() {

    override fun updatePrivacySettings(params: CloudXAdapterPrivacyParams) {
        val logger = params.logger
        val settings: CloudXAdapterPrivacySettings = params.settings

        logger.d(
            "updatePrivacySettings(" +
                "manualHasUserConsent=${settings.manualHasUserConsent}, " +
                "manualIsDoNotSell=${settings.manualIsDoNotSell})"
        )

        settings.manualHasUserConsent?.let { hasConsent ->
            try {
                // Only the boolean is passed; the consent string argument is null.
                BidMachine.setConsentConfig(hasConsent, null)
            } catch (e: Exception) {
                logger.e("Failed to update BidMachine consent", e)
            }
        }

        // CCPA: do-not-sell → US privacy string
        settings.manualIsDoNotSell?.let { doNotSell ->
            val ccpa = if (doNotSell) "1YY-" else "1YN-"
            try {
                BidMachine.setUSPrivacyString(ccpa)
            } catch (e: Exception) {
                logger.e("Failed to update BidMachine US privacy string", e)
            }
        }
    }
}

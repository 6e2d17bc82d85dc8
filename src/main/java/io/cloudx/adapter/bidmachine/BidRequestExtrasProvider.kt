/*
 * Fetches a BidMachine bid token for the requested ad format and hands it to the caller's listener
 * as a bundle. The SDK readiness check, the format mapping and the token call run in that order.
 * Each failure returns early after reporting through onExtrasProvisionFailed, so every path ends
 * with a listener call.
 */
package io.cloudx.adapter.bidmachine

import androidx.core.os.bundleOf

import io.bidmachine.AdPlacementConfig
import io.bidmachine.BidMachine
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

/**
 * Collects the BidMachine bid token for CloudX bidding.
 *
 * [provideExtras] is requested to run on a background thread via [extrasThreadRequirement].
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override val extrasThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger

        // Checked first so the token call never runs against an uninitialized SDK; this case is
        // reported as not-initialized rather than as an internal error.
        if (!BidMachine.isInitialized()) {
            logger.e("BidMachine SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("BidMachine SDK not initialized")
            )
            return
        }

        // A null result means the CloudX format has no BidMachine counterpart, and the request
        // fails as a configuration error.
        val bmFormat = params.adFormat.toBidMachineFormat()
        if (bmFormat == null) {
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError("Unsupported BidMachine format")
            )
            return
        }

        try {
            val placementConfig = AdPlacementConfig.Builder(bmFormat).build()
            val token: String = BidMachine.getBidToken(params.context, placementConfig)
            // An empty token is treated as a failure rather than forwarded, so a blank bid_token
            // never reaches the bid request.
            if (token.isEmpty()) {
                logger.w("BidMachine bid token is empty")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("BidMachine bid token is empty")
                )
                return
            }

            params.listener.onExtrasProvided(bundleOf("bid_token" to token))
        } catch (e: Exception) {
            logger.e("BidMachine bid token collection failed", e)
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("BidMachine bid token collection failed", e)
            )
        }
    }
}

/*
 * Builds a new BidMachine interstitial adapter on each create call, passing context, adm, listener
 * and logger straight from the params; server and local extras are not passed on.
 */
package io.cloudx.adapter.bidmachine

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        BidMachineInterstitialAdapter(
            context = params.context,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
}

/*
 * Builds a new BidMachine rewarded adapter on each create call. Unlike the interstitial factory,
 * it also forwards serverExtras, the reward and a rewardOnGrant flag taken from localExtras.
 */
package io.cloudx.adapter.bidmachine

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        BidMachineRewardedAdapter(
            context = params.context,
            adm = params.adm,
            serverExtras = params.serverExtras,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            rewardOnGrant = params.localExtras.rewardOnGrant(),
        )
}

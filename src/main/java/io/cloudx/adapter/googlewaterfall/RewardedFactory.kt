/*
 * Creates a new Google waterfall rewarded adapter for each bid, forwarding the bid's markup,
 * server extras, reward, listener and logger. Of these, the reward is specific to rewarded bids.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/** Serves rewarded bids from the prefetched Google rewarded ads. */
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        GoogleWaterfallRewardedAdapter(
            adm = params.adm,
            serverExtras = params.serverExtras,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
        )
}

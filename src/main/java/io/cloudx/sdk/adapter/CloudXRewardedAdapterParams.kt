/*
 * Everything one rewarded adapter instance needs: the ad unit id, the winning bid's markup and
 * extras, the SDK's local hints, the reward, the listener to report to and a logger.
 */
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

/**
 * What [CloudXRewardedAdapterFactory.create] receives: [adm] is the bid's markup, [serverExtras]
 * the bid's adapter extras, [localExtras] the SDK's own hints and [reward] the ad unit's reward.
 */
interface CloudXRewardedAdapterParams {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any?>
    val reward: CloudXReward
    val listener: CloudXRewardedAdapterListener
    val logger: CloudXLogger
}

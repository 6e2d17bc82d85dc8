package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXRewardedMediatorParams

/**
 * [CloudXRewardedMediatorParams] implementation.
 */
internal class RewardedParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXRewardedMediatorParams

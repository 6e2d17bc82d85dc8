package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorParams

/**
 * [CloudXInterstitialMediatorParams] implementation.
 */
internal class InterstitialParams(
    context: Context,
    override val adUnitId: String,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXInterstitialMediatorParams

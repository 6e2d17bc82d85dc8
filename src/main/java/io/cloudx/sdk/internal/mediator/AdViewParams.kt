package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.mediator.CloudXAdViewMediatorParams

/** Ad view variant. Exposes the requested [adViewSize] for the mediator. */
internal class AdViewParams(
    context: Context,
    override val adUnitId: String,
    override val adViewSize: CloudXAdViewSize,
    serverExtras: Bundle,
    logger: CloudXLogger,
) : AdParams(context, serverExtras, logger), CloudXAdViewMediatorParams

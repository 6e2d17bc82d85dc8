package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams

/**
 * [CloudXMediatorInitParams] implementation.
 */
internal class InitParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    override val logger: CloudXLogger,
) : CloudXMediatorInitParams

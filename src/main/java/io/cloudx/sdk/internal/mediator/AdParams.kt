/*
 * Supplies the inputs shared by every mediator adapter: context, server extras and logger pass
 * straight through, while SDK version and local extras are fixed.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

abstract class AdParams(
    context: Context,
    serverExtras: Bundle,
    logger: CloudXLogger
) : CloudXMediatorParams {
    final override val context = context
    final override val serverExtras = serverExtras
    final override val logger = logger
    final override val sdkVersion = "4.10.0"
    /**
     * Local extras are always empty, and because every member is final, subclasses cannot replace
     * them.
     */
    final override val localExtras = emptyMap<String, Any>()
    final override val sdkVersionCode = 4010000
}

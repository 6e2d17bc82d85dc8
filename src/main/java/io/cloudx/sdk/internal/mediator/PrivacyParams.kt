/*
 * Supplies mediator privacy parameters by passing through the given context, settings and logger,
 * and answering every other property with a constant.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

/**
 * [CloudXMediatorPrivacyParams] with a fixed SDK version and always-empty
 * server and local extras.
 */
internal data class PrivacyParams(
    override val context: Context,
    override val settings: CloudXMediatorPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXMediatorPrivacyParams {

    /**
     * Returns the same literal on every read, whatever the host app's version.
     */
    override val sdkVersion: String
        get() = "4.10.0"

    override val sdkVersionCode: Int
        get() = 4010000

    /**
     * Always returns the shared empty bundle, so adapters see no server extras.
     */
    override val serverExtras: Bundle
        get() = Bundle.EMPTY

    override val localExtras: Map<String, Any>
        get() = emptyMap()
}

package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.mediator.MediatorMetadata
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock

/**
 * A null forceTestMode means the request does not set test mode either way.
 */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    val mediatorMetadata: List<MediatorMetadata>,
    val forceTestMode: Boolean? = null,
)

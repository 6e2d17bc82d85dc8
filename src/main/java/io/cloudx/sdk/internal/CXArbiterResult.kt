package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult

/**
 * [CloudXArbiterResult] implementation.
 */
internal data class CXArbiterResult(
    override val requestId: String,
    override val platform: CloudXArbiterPlatform,
    override val platformName: String,
    override val bidId: String?,
    override val extras: Map<String, String>,
) : CloudXArbiterResult

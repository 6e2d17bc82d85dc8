package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXNativeAdMediatorLoadParams

/** Wrapper-owned native load params. */
internal data class NativeLoadParams(
    override val floor: CloudXMediatorFloor?,
    override val placement: String?,
    override val customData: String?,
) : CloudXNativeAdMediatorLoadParams

package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams

/** Wrapper-owned full-screen load params. */
internal data class LoadParams(
    override val floor: CloudXMediatorFloor?,
) : CloudXMediatorLoadParams

/*
 * Carries the optional floor, placement and custom data for one ad view load, and returns each
 * unchanged through the interface getters.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXAdViewMediatorLoadParams
import io.cloudx.sdk.mediator.CloudXMediatorFloor

/**
 * As a data class, two parameter sets with equal values compare equal, and any field may be null.
 */
data class AdViewLoadParams(
    private val floor: CloudXMediatorFloor?,
    private val placement: String?,
    private val customData: String?
) : CloudXAdViewMediatorLoadParams {
    override fun getFloor(): CloudXMediatorFloor? = floor
    override fun getPlacement(): String? = placement
    override fun getCustomData(): String? = customData
}

/*
 * Fixes the arbiter platform to CUSTOM. It keeps the filling network, the revenue and its
 * precision beside the mediator name. platformName is computed from mediatorName, never from
 * networkName.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterPrecision

/**
 * Arbiter bid for an ad another mediator loaded; its platform name is the mediator's name.
 */
internal class CXCustomArbiterBid(
    val mediatorName: String,
    val networkName: String,
    val revenue: Double,
    val precision: CloudXArbiterPrecision,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    arbiterPlatform = CloudXArbiterPlatform.CUSTOM,
    extras = extras,
) {
    override val platformName: String
        get() = mediatorName
}

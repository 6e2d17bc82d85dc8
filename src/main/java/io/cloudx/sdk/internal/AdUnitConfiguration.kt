/*
 * Internal value behind the public ad unit configuration: whether it has a load plan.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdUnitConfiguration

internal data class AdUnitConfiguration(override val hasLoadPlan: Boolean) : CloudXAdUnitConfiguration

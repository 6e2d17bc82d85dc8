package io.cloudx.sdk

/**
 * How an ad unit is configured.
 */
interface CloudXAdUnitConfiguration {
    /** True when the ad unit loads through a load plan (mediators tried in groups). */
    val hasLoadPlan: Boolean
}

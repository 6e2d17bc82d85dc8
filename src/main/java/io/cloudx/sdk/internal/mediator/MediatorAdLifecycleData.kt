package io.cloudx.sdk.internal.mediator

/**
 * What a mediator ad's lifecycle event adds to the attempt's telemetry: the publisher's placement
 * and custom data and what the mediator reported about the ad.
 */
internal data class MediatorAdLifecycleData(
    val placement: String? = null,
    val customData: String? = null,
    val networkName: String? = null,
    val creativeId: String? = null,
    val revenueUsd: Double? = null,
    val revenuePrecision: String? = null,
)

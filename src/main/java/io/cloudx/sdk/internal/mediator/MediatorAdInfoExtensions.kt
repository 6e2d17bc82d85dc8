/*
 * Converts mediator ad info into SDK-facing values: a CloudXAd tagged with the given CloudX ad
 * unit id and mediator name, and lifecycle data carrying caller-supplied placement and custom
 * data.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

/**
 * Only mediatorAdUnitId and creativeId are normalized: a blank value becomes null and a null
 * creative id stays null.
 */
internal fun CloudXMediatorAdInfo.toCloudXAd(cloudXAdUnitId: String, mediatorName: String): CloudXAd {
    return CloudXAdDto(
        adFormat = adFormat,
        adUnitId = cloudXAdUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = revenue,
        revenuePrecision = revenuePrecision,
        mediatorName = mediatorName,
        mediatorAdUnitId = mediatorAdUnitId.ifBlank { null },
        creativeId = creativeId?.ifBlank { null },
    )
}

/**
 * The placement argument replaces the info's own placement, and a blank networkName becomes null.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(
    placement: String?,
    customData: String?,
) = MediatorAdLifecycleData(
    placement = placement,
    customData = customData,
    networkName = networkName.ifBlank { null },
    creativeId = creativeId?.ifBlank { null },
    revenueUsd = revenue,
    revenuePrecision = revenuePrecision,
)

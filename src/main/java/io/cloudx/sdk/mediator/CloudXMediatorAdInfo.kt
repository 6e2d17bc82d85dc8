package io.cloudx.sdk.mediator

import androidx.annotation.Keep
import io.cloudx.sdk.CloudXAdFormat

/**
 * What a mediator reports about the ad it loaded or shows: the network that served it, its
 * revenue per impression in USD with the precision token, and the mediator's own ad unit.
 */
@Keep
data class CloudXMediatorAdInfo(
    val adFormat: CloudXAdFormat,
    val placement: String?,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val revenuePrecision: String,
    val mediatorAdUnitId: String,
    val creativeId: String?,
)

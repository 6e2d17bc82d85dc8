/*
 * Describes one loaded ad as a CloudXAd value, filling fields the caller omits with defaults:
 * estimated revenue precision, the cloudx mediator, no native ad or creative ID, and empty ad
 * values.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdSize
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.defaultAdSize

/**
 * Later defaults read earlier parameters, so an omitted mediatorAdUnitId copies adUnitId and an
 * omitted adSize comes from adFormat; an explicit null mediatorAdUnitId stays null.
 */
internal data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String = "estimated",
    override val mediatorName: String = "cloudx",
    override val mediatorAdUnitId: String? = adUnitId,
    override val nativeAd: CloudXNativeAd? = null,
    override val adValues: Map<String, String> = emptyMap(),
    /** Creative identifier, if known. */
    override val creativeId: String? = null,
    /**
     * Display size of the ad; defaults to the format's [defaultAdSize].
     */
    override val adSize: CloudXAdSize = adFormat.defaultAdSize(),
) : CloudXAd
